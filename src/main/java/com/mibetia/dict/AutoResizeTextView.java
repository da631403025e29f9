/*
 * Shrinks a text view's text size so the current text fits, on one line, in the width between its
 * paddings, staying within maxTextSize and minTextSize. The size is recomputed in setText against
 * the current width, and onSizeChanged re-sets the same text whenever the width changes. Both
 * bounds start at 0, so setMaxTextSize must be called before text arrives; with a maximum of 0 the
 * computed size is 0.
 */
package com.mibetia.dict;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class AutoResizeTextView extends TextView {

	private float minTextSize;
	private float maxTextSize;
	/**
	 * Copy of the view's paint used only for trial measurements, so tries at other sizes leave the
	 * drawn text alone.
	 */
	private Paint paint;
	private String lastText;
	private float lastWidth;

	public AutoResizeTextView(Context context) {
		super(context);
		initPaint();
	}
	
	public AutoResizeTextView(Context context, AttributeSet attrs){
		super(context, attrs);
		initPaint();
	}
	
	private void initPaint(){
		paint = new Paint();
		paint.set(this.getPaint());    		
	}
	
    private void resizeText(String originText, int containerWidth) {
		// Before the first layout the width is 0, so text set during construction is not measured.
		if(containerWidth<=0 || originText == null){
			return;
		}
		
		int availableWidth = containerWidth - this.getPaddingLeft() - this.getPaddingRight();
		
		// Skips the work when neither the text nor the usable width has changed since the last
		// call.
		if(originText.equals(lastText) && lastWidth==availableWidth){
			return;
		}
		lastText = originText;
		lastWidth = availableWidth;
		
		float newSize = maxTextSize;
		paint.setTextSize(maxTextSize);
		float requiredPixelWidth = paint.measureText(originText);
		
		if(requiredPixelWidth > availableWidth){
			// The first guess scales linearly: max 40, width 200 and measured 400 give 40 * 0.5 =
			// 20. The loop then steps down by 1 until the text fits or minTextSize is reached. A
			// guess below the minimum leaves minTextSize, even if the text overflows.
			newSize = (int)(maxTextSize * (availableWidth / requiredPixelWidth));
			
			if(newSize<minTextSize){
				newSize = minTextSize;
			}
			else{
				paint.setTextSize(newSize);
				requiredPixelWidth = paint.measureText(originText);
				for( ; requiredPixelWidth > availableWidth && newSize>minTextSize; ){
					newSize-=1;
					
					paint.setTextSize(newSize);
					requiredPixelWidth = paint.measureText(originText);
				}
			}
		}
	
		if(newSize != getTextSize()){
			getPaint().setTextSize(newSize); 
		}
    }
    
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Width always takes the spec size, whatever the mode; height comes from super.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), this.getMeasuredHeight());
	}
    
    @Override
    public void setText(CharSequence text, BufferType type) {
    	resizeText(text == null ? null : text.toString(), this.getWidth());
    	
    	super.setText(text, type);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w != oldw){
        	this.setText(this.getText());
        }
    }

	public float getMinTextSize() {
		return minTextSize;
	}

	public void setMinTextSize(float minTextSize) {
		this.minTextSize = minTextSize;
	}

	public float getMaxTextSize() {
		return maxTextSize;
	}

	public void setMaxTextSize(float maxTextSize) {
		this.maxTextSize = maxTextSize;
	}

}
