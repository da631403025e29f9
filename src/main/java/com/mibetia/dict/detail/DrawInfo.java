package com.mibetia.dict.detail;

import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;

/**
 * Contains information about each item to draw in this view. 
 */
public class DrawInfo
{
    /**
     * language (0 or 1) of the text which this item contains, negative if this drawinfo corresponds
     * to something different than a passage of text, e.g. image
     */
    int language;

    /**
     * left position to draw this item at
     */
    float left;
    /**
     * top position to draw this item at
     */
    float top;

    /**
     * size containing the width (x) and height (y) this item requires
     */
    PointF size;

    /**
     * Text to draw, if null, a bitmap is going to be draw instead
     */
    String text;

    /**
     * Image to draw, if null, a text is going to be draw instead
     */
    Drawable image;

    /**
     * Maximum line width in this element (if it overflows, a new line will be added)
     */
    float maxWidth;

    /**
     * text paint containing everything related to text rendering
     */
    Paint textPaint;

    /**
     * fill paint containing background rendering properties
     */
    Paint fillPaint;
    
    /**
     * highlight paint containing highlighted element rendering properties
     */
    Paint highlightPaint;
}
