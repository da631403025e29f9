/*
 * Draws one dictionary entry as a custom cell, either compact (prefix, stem and example text on
 * two ellipsized lines) or detailed (wrapped headword, bracketed gloss, then wrapped example
 * text). The paints, arrow and spacing are static and built once from the application's resources,
 * so the application object must exist before this class is first used. Each onDraw recolors those
 * shared paints from the current theme's DetailView attributes. setDto and setDetailed choose what
 * is drawn, and the other setters turn the background, arrow and divider on or off.
 */
package com.mibetia.dict;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.mibetia.dict.entry.Entry;
import com.mibetia.dict.engpol.free.R;
import com.mibetia.dict.text.ScreenUtils;
import com.mibetia.dict.text.TextLayout;

public class WordCellView extends View {
    private boolean detailed;
    private byte backgroundIdx;
	private Entry dto;
    /**
     * Shared by every cell: colors set here are replaced on each draw, while sizes and typefaces
     * stay as set.
     */
    private static Paint wordPaint = new Paint();
    private static Paint posPaint;
    private static Paint translationPaint;
    private static Paint phoneticPaint;
    private static Paint strokePaint;
    private static Drawable arrowDrawable;
    private static int arrowWidth;
    private static int arrowHeight;
    private static int bottomInset;
	private static int phoneticOffset;
	private static int lineSpacing;
    
    static {
    	
        int wordColor = Resources.getSystem().getColor(android.R.color.primary_text_dark);
        int translationColor = Resources.getSystem().getColor(android.R.color.secondary_text_dark);
    	
        Resources res = StaticContextApplication.getAppInstance().getResources();
    	float textSize = res.getDimension(R.dimen.wordcell_font_word);
    	wordPaint.setColor(wordColor);
        wordPaint.setTextSize(textSize);
        wordPaint.setAntiAlias(true);
        wordPaint.setFakeBoldText(true);
        
        posPaint = new Paint();
        posPaint.setColor(wordColor);
        posPaint.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
        posPaint.setFlags(Paint.FILTER_BITMAP_FLAG);
        posPaint.setTextSize(textSize);
        posPaint.setAntiAlias(true);
        
        translationPaint = new Paint();
        translationPaint.setColor(translationColor);
        translationPaint.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
        translationPaint.setTextSize(res.getDimension(R.dimen.wordcell_font_translation));
        translationPaint.setAntiAlias(true);
        
        phoneticPaint = new Paint();
        phoneticPaint.setColor(Resources.getSystem().getColor(android.R.color.tertiary_text_dark));
        // Phonetic text uses 90% of the word size and a font loaded from the app's assets.
        phoneticPaint.setTextSize(textSize * 0.9f);
        phoneticPaint.setAntiAlias(true);
        phoneticPaint.setTypeface(Typeface.createFromAsset(res.getAssets(), "fonts/phonetic.ttf"));
        
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2.0f);
        strokePaint.setColor(Resources.getSystem().getColor(android.R.color.background_light));
        
        Context context = StaticContextApplication.getAppInstance();

        arrowDrawable = res.getDrawable(R.drawable.detailarrow);

        arrowWidth = res.getDimensionPixelSize(R.dimen.wordcell_arrow_width);
        arrowHeight = res.getDimensionPixelSize(R.dimen.wordcell_arrow_height);
        
        // Offsets are converted from dp once: a 1 dp divider strip, a gloss raised by 2 dp, and 4
        // dp between the word and translation lines.
        bottomInset = ScreenUtils.dpToPx(1, context);
        phoneticOffset = -ScreenUtils.dpToPx(2, context);
        lineSpacing = ScreenUtils.dpToPx(4, context);
    }
    
	private boolean iconsShown = true;
	private boolean arrowShown = true;
	private boolean backgroundDrawn = true;
	private int position;
	
    public WordCellView(Context context) {
        super(context);
    }
    
    public WordCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	canvas.save();
    	
		// The array is recycled at the end of onDraw.
		TypedArray a = getContext().obtainStyledAttributes(R.styleable.com_mibetia_dict_DetailView);
		// Colors fall back to black when an attribute is unset and are written into the shared
		// paints, so each cell draws with the theme current at its own draw.
		int wordColor = a.getColor(R.styleable.com_mibetia_dict_DetailView_wordColor, Color.BLACK);
		int translationColor = a.getColor(R.styleable.com_mibetia_dict_DetailView_translationColor, Color.BLACK);
		int phoneticColor = a.getColor(R.styleable.com_mibetia_dict_DetailView_phoneticColor, Color.BLACK);
    	
		posPaint.setColor(wordColor);
		wordPaint.setColor(wordColor);
		phoneticPaint.setColor(phoneticColor);
		translationPaint.setColor(translationColor);
		
		if (backgroundDrawn) { 
			Drawable background = getBackground();
	    	if (background != null) {
	    		background.setBounds(0, 0, getWidth(), getHeight());
	    		background.draw(canvas);
	    	}
		}
    	
    	if (dto != null) {
    		int startX = getPaddingLeft(), startY = getPaddingTop();
    		
    		// Drawing is clipped to the padded area; the restore at the end removes the clip.
    		canvas.clipRect(startX, startY, getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
    		
    		if (!detailed) {
    			final String translation = dto.getExamplesText();
    			// Compact mode keeps the arrow's width free at the right. The prefix, if any, is
    			// drawn first in italics, and the stem starts where it ends, shortened by
    			// ellipsize when it would pass that limit.
    			final int translationSpace = getWidth() - arrowWidth - startX;
    			
    			String prefix = dto.getPrefix();
    			float addedWidth = 0.0f;
    			if (prefix != null && prefix.length() != 0) {
    				canvas.drawText(prefix, startX + 0.0f, startY - posPaint.ascent(), posPaint);
    				addedWidth += posPaint.measureText(prefix);
    			}
    			
    			String word = dto.getStem();
    			final int wordX = 0;

    			
    			if (wordPaint.measureText(word) > translationSpace - addedWidth - wordX) {
					word = ellipsize(word, (int) (translationSpace - addedWidth - wordX), wordPaint);
				}

    			canvas.drawText(word, wordX + addedWidth + startX, startY - wordPaint.ascent(), wordPaint);

    			int translX = 0,
    				translW = translationSpace;
    			// The second baseline is placed below the word line's size and descent, plus the
    			// translation's ascent and the line spacing.
    			float translY = startY + wordPaint.getTextSize() + wordPaint.descent() - translationPaint.ascent() + lineSpacing;
    			
    			if (translationPaint.measureText(translation) > translW) {
    				canvas.drawText(ellipsize(translation, translW, translationPaint), translX + startX, translY, translationPaint);	    				
    			} else {
	    			canvas.drawText(translation, translX + startX, translY, translationPaint);	    				
    			}
    		} else {
    			float sy = 0;
    			
    			float availableHeight = getHeight() - getPaddingBottom() - getPaddingTop();
				float availableWidth = getWidth() - 1 - startX - getPaddingRight();
    			
    			// Draw the word
    			PointF wordSize = TextLayout.drawWrapped(dto.getHeadword(), wordPaint, canvas, startX + 0,  startY, availableWidth, availableHeight - sy);

    			sy += wordSize.y;
    			
    			String gloss = dto.getGloss();
    			if (gloss != null && gloss.length() != 0) {
    				gloss = " [" + gloss + "]";
    				
    				// Now check if the gloss needs to be draw on a new line
    				PointF glossSize = TextLayout.measureSingleLine(gloss, phoneticPaint);
    				// The gloss goes beside the headword when it fits in the width left of the
    				// headword's returned width; otherwise it wraps below without its leading
    				// space and pushes the translation down by its height.
    				if (glossSize.x > availableWidth - wordSize.x) {
    					PointF size = TextLayout.drawWrapped(gloss.substring(1), phoneticPaint, canvas, startX + 0, startY + phoneticOffset + sy, availableWidth, availableHeight - sy);
    					sy += size.y;
    				} else {
    					TextLayout.drawWrapped(gloss, phoneticPaint, canvas, startX + 0 + wordSize.x, startY + phoneticOffset, availableWidth - wordSize.x, availableHeight);
    				}
    			}
    			
    			final String translation = dto.getExamplesText();
    			
    			float tx = 0;
    			float ty = sy;
    			// The translation gets the height left under the headword and any wrapped gloss, 5
    			// px narrower than the text area.
    			float tw = availableWidth - 5; 
    			float th = availableHeight - ty;

    			TextLayout.drawWrapped(translation, translationPaint, canvas, startX + tx, startY + ty, tw, th);
    		}
    		
			if (iconsShown) {
				if (arrowShown) {
					int paddingRight = getPaddingRight();
					// The arrow is centered vertically, 1 px inside the right padding; the divider
					// spans the full width in the strip just above the bottom pixel.
					arrowDrawable.setBounds(getWidth() - paddingRight - 1 - arrowWidth, (getHeight() - arrowHeight) / 2, getWidth() - paddingRight - 1, (getHeight() - arrowHeight) / 2 + arrowHeight);
					arrowDrawable.draw(canvas);
				}

				Drawable divider = a.getDrawable(R.styleable.com_mibetia_dict_DetailView_dividerDrawable);

				if (divider != null) {
					divider.setBounds(0, getHeight() - 1 - bottomInset, getWidth(), getHeight() - 1);
					divider.draw(canvas);
				}
			}
    	}
    	
    	canvas.restore();
    	
    	a.recycle();
    }
    
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
    
    public void setDetailed(boolean detailed) {
    	this.detailed = detailed;
    	requestLayout();
    }
    
    public byte getBackgroundIdx() {
    	return backgroundIdx;
    }
    
    public void setBackgroundIdx(byte backgroundIdx) {
    	this.backgroundIdx = backgroundIdx;
    }
    
    public Entry getDto() {
    	return dto;
    }
    
    public void setDto(Entry dto) {
    	this.dto = dto;
    	requestLayout();
    	invalidate();
    }
    
    /**
     * Binary-searches for the longest prefix whose width fits width minus the width of "...". s
     * holds a fitting length and e a too-wide one; the loop stops on an exact fit, or when they
     * are under 2 apart it takes the last probed midpoint, and then s - 1 characters are kept.
     * Example at 10 px per character with a 30 px ellipsis and a width of 85: the budget is 55;
     * probe 5 fits, probes 7 and 6 are too wide, so s = 6 and the result is 5 characters plus
     * "...".
     */
    private String ellipsize(String word, int width, Paint paint) {
    	width -= (int) paint.measureText("...");
    	
    	int s = 0, e = word.length();
    	
    	while (true) {
			int i = s + (e - s) / 2;
			
			int w = (int) paint.measureText(word, 0, i);
    		if (w == width) {
    			e = s = i;
    			break;
    		}

			if (w > width) {
				e = i;
			} else {
				s = i;
			}
			
    		if (e - s < 2) {
    			s = i;
    			break;
    		}
    	}
		
    	String ellipsized;
    	// A non-positive s keeps only the first character before the ellipsis.
    	if (s <= 0 || s > word.length()) {
    		ellipsized = word.substring(0, 1) + "...";
    	} else {
    		ellipsized = word.substring(0, s - 1) + "...";
    	}
    	
    	return ellipsized;
	}

	public int getPosition() {
		return position;
	}
	
	public void setPosition(int position) {
		this.position = position;
	}

	public boolean getDetailed() {
		return detailed;
	}

	public void setIconsShowing(boolean iconsShowing) {
		this.iconsShown = iconsShowing;
	}
	
	public void setArrowShowing(boolean showing) {
		arrowShown = showing;
	}
	
	public void setDrawBackground(boolean drawBackground) {
		backgroundDrawn = drawBackground;
	}
}
