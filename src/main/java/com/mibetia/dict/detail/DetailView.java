/*
 * Draws a dictionary entry and its phrases as a list of positioned DrawInfo items, and turns
 * touches on them into word taps or a long-press copy to the clipboard. onMeasure builds the item
 * list lazily through DetailLayout from the content width, translation, phrases and phrase-search
 * flag. setTranslation, setPhrases and clearDrawInfos drop the list and request a new layout.
 * onDraw paints only the items that overlap the clip, and onTouchEvent hit-tests items with
 * findDrawInfoAt and words with findWordSelection. A PressState and one delayed Runnable track a
 * press that may become a long press.
 */
package com.mibetia.dict.detail;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.mibetia.dict.AppSettings;
import com.mibetia.dict.StaticContextApplication;
import com.mibetia.dict.entry.Entry;
import com.mibetia.dict.text.TextLayout;

import java.util.List;

/**
 * Responsible for drawing Entry data on the detail screen.
 * 
 */
public class DetailView extends View
{
    /**
     * Given in dp and replaced by its pixel value when the class loads; onDraw also adds it to the
     * bottom of the fill and highlight rects.
     */
    private static float cornerRadius = 2.5f;

    static {
        // convert the corner radius from dp to pixels
        cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cornerRadius, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * Null means the list is rebuilt on the next measure; onDraw stops at the first item below the
     * clip and onMeasure sizes the view from the last item, so both rely on the list being ordered
     * by top.
     */
    private List<DrawInfo> drawInfos;
    private Entry translation;
    private WordSelection selection;
    /**
     * Null when no press is live; set on ACTION_DOWN over a text item and cleared by
     * cancelPendingLongPress or 3 s after a long press fires.
     */
    private PressState pressState;
    private boolean phraseSearch;
    private List<Entry> phrases;
    /**
     * Holds the one pending delayed Runnable (the long-press check or the highlight clear) so that
     * cancelPendingLongPress can remove it.
     */
    private Runnable checkLongPressCallback;
    private boolean inFavorites;
    /**
     * Both buffers are reused on every onDraw call instead of allocating a new rect per item.
     */
    private RectF rectBuffer = new RectF();
    private Rect clipBuffer = new Rect();
    private WordTapListener wordTapListener;
    /**
     * In WordTap mode the listener gets the tapped word; in any other mode, including null, it
     * gets the item's whole text.
     */
    private TapMode tapMode;

    public static final String LOG_TAG = DetailView.class.getName();

    public static enum TapMode {
        WordTap,
        Speech
    }
    
    public interface WordTapListener {
        void onWordTap(String word, int language);
    }
    
    public DetailView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        // explicitly specify that onDraw() should get called
        setWillNotDraw(false);
    }

    public DetailView(Context context)
    {
        super(context);

        // explicitly specify that onDraw() should get called
        setWillNotDraw( false );
    }

    public DetailView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        // explicitly specify that onDraw() should get called
        setWillNotDraw( false );
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Paints the background, then each visible item: images are stretched to the right padding
        // edge, and text items get an optional fill, an optional highlight and wrapped text.
        Drawable background = getBackground();
        
        if (background != null) {
            background.setBounds(0, 0, getWidth(), getHeight());
            background.draw(canvas);
        } else {
            canvas.drawColor(Color.TRANSPARENT);
        }
        
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();

        // only items inside the clip bounds get drawn

        canvas.getClipBounds(clipBuffer);
        int clipTop = clipBuffer.top;
        int clipBottom = clipBuffer.bottom;
        
        if (drawInfos != null) {

            for (DrawInfo info : drawInfos) {

                // Visibility is tested in view coordinates: an item with top 100, height 30 and
                // top padding 10 spans 110 to 140, so a clip from 0 to 120 draws it while a clip
                // starting at 140 skips it.
                if ((info.top + info.size.y + paddingTop) > clipTop && (info.top + paddingTop) < clipBottom) {

                    if (info.image != null) {
                        info.image.setBounds((int) info.left +  paddingLeft, (int) info.top + paddingTop, getWidth() - getPaddingRight(), (int) (info.size.y + info.top + paddingTop));
                        info.image.draw(canvas);
                    }
                    else
                    {
                        if (info.fillPaint != null) {
                            // The fill spans the full content width whatever the item's own left
                            // and width, and its bottom runs cornerRadius past the item's height.
                            rectBuffer.set(paddingLeft, info.top + paddingTop, getWidth() - getPaddingRight(), info.top + paddingTop + info.size.y + cornerRadius);
                            canvas.drawRoundRect(rectBuffer, cornerRadius, cornerRadius, info.fillPaint);
                        }
                        
                        // A fired long press highlights the whole item row; otherwise a tapped
                        // word highlights only that word's box, whose coordinates
                        // findWordSelection already gives in view space.
                        if (pressState != null && pressState.longPressed && !pressState.cancelled && info == pressState.info) {
                        	rectBuffer.set(paddingLeft, info.top + paddingTop, getWidth() - getPaddingRight(), info.top + paddingTop + info.size.y + cornerRadius);
                            canvas.drawRoundRect(rectBuffer, cornerRadius, cornerRadius, info.highlightPaint);
                        }
                        else if ( selection != null && info == selection.info) {
                        	rectBuffer.set( selection.left, selection.top, selection.left + selection.size.x, selection.top + selection.size.y );
                        	canvas.drawRoundRect(rectBuffer, cornerRadius, cornerRadius, info.highlightPaint);
                        }
                        
                        TextLayout.drawWrapped(info.text, info.textPaint, canvas, info.left + paddingLeft, info.top + paddingTop,
                                info.maxWidth);
                    }
                } else { // i.e. not visible
                    // Only an item wholly below the clip ends the loop; items above the clip are
                    // just skipped.
                    if (info.top + paddingTop > clipBottom)
                        break; // not visible yet and no more visible later
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // The content width between paddings is what DetailLayout wraps text to, so a changed
        // width alone does not rebuild an existing list.
        if (drawInfos == null) {
            Log.d(LOG_TAG, "============ Starting drawinfo generation...");
            drawInfos = DetailLayout.getInstance().buildItems(getContext(), this.translation, this.phrases, (float) width - getPaddingLeft() - getPaddingRight(), this.phraseSearch);
            Log.d(LOG_TAG, "============ Drawinfo generation finished");
        }

        if (drawInfos != null && !drawInfos.isEmpty()) {

            // Worked example: a last item with top 400 and height 30, plus paddings of 8 and 8,
            // gives round(400 + 30 + 20 + 8 + 8) = 466 px; with a null or empty list, default View
            // measuring applies.
            DrawInfo lastItemInfo = drawInfos.get(drawInfos.size() - 1);
            float lastItemTop = lastItemInfo.top;
            
            // Height runs to the bottom of the last item plus 20 px slack plus padding; masking
            // with MEASURED_SIZE_MASK clears the MEASURED_STATE bits of the measure spec.
            setMeasuredDimension(width & MEASURED_SIZE_MASK, Math.round(lastItemTop + lastItemInfo.size.y + 20 + getPaddingBottom() + getPaddingTop()) & MEASURED_SIZE_MASK);
        }
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public Entry getTranslation()
    {
        return translation;
    }

    /**
     * Updates translation which will be then displayed on this view.
     */
    public void setTranslation(Entry translation)
    {
        this.translation = translation;
        // Phrases are cleared along with the layout, so phrases set before this call are dropped;
        // call setPhrases after it.
        this.drawInfos = null;
        this.phrases = null;
        // Any pending long press refers to an item of the old layout, so it is cancelled.
        cancelPendingLongPress();
        requestLayout();
        invalidate();
    }

    public boolean isInFavorites()
    {
        return inFavorites;
    }

    public void setInFavorites(boolean inFavorites)
    {
        this.inFavorites = inFavorites;
    }

    public WordTapListener getWordTapListener()
    {
        return this.wordTapListener;
    }
    
    public void setWordTapListener(WordTapListener listener)
    {
        this.wordTapListener = listener;
    }
    
    public List<Entry> getPhrases()
    {
        return phrases;
    }

	public void setPhrases(List<Entry> phrases)
	{
		this.phrases = phrases;
		// Keeps the translation but drops the layout, so the phrases are laid out together with it
		// on the next measure.
		this.drawInfos = null;
		requestLayout();
        invalidate();
	}

	public void setPhraseSearch(boolean phraseSearch)
    {
        // drawInfos is not reset here, so the flag only affects the next rebuild.
        this.phraseSearch = phraseSearch;
    }

	public TapMode getTapMode()
	{
		return tapMode;
	}

	public void setTapMode(TapMode tapMode)
	{
		this.tapMode = tapMode;
	}
	
	public void cancelPendingLongPress()
	{
		// Removes the pending delayed callback, if any, and ignores any exception from
		// removeCallbacks; then it drops the press and redraws only when a press existed, so a
		// long-press highlight disappears.
		synchronized (this) {
			if (checkLongPressCallback != null) {
				try
				{
					removeCallbacks(checkLongPressCallback);
				}
				catch (Exception e)
				{
				}
			}
			
			if (pressState != null) {
				pressState = null;
				invalidate();
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// ACTION_DOWN on a text item starts a 1.5 s long-press timer, ACTION_UP resolves a tap if
		// no long press fired, and every other action only checks how far the pointer has moved.
		switch (ev.getAction()) {
		
		case MotionEvent.ACTION_DOWN:
		{
			// A new press first discards any earlier press and any pending highlight-clear
			// callback.
			cancelPendingLongPress();
			
			final DrawInfo drawInfo = findDrawInfoAt(ev.getX(), ev.getY());
			
			// Only text items (language >= 0) take presses; images and decorations are ignored.
			if (drawInfo != null && drawInfo.language >= 0) {
				
				synchronized(this) {
					
					// cancelled starts true, so onDraw shows no highlight until the long-press
					// callback sets longPressed and clears cancelled.
					pressState = new PressState(drawInfo);
					pressState.downX = ev.getX();
					pressState.downY = ev.getY();
					
					checkLongPressCallback = new Runnable() {
						
						@Override
						public void run() {
							// on long press, copy the pressed text to the clipboard
							if (!AppSettings.getInstance().isFreeVersion() && pressState != null) {
								
								String selectedText = new String(pressState.info.text).trim();
								// An item that starts with a dash loses its first two characters,
								// e.g. "- word " trims to "- word" and becomes "word".
								if (selectedText.startsWith("-"))
									selectedText = selectedText.substring(2).trim();
								
								ClipboardHolder.getClipboard().save(getContext(), selectedText);
								
								Toast.makeText(StaticContextApplication.getAppInstance(), 
										"Word '" + selectedText + "' has been copied to clipboard", Toast.LENGTH_SHORT).show();
								
								pressState.longPressed = true;
								pressState.cancelled = false;
								invalidate();
								
								// The long-press highlight stays for 3 s, then press state is
								// cleared; a new press cancels this like any pending callback.
								postDelayed(checkLongPressCallback = new Runnable() {
									
									@Override
									public void run() {
										pressState = null;
										checkLongPressCallback = null;
										invalidate();
									}
								}, 3000);								
							}
						}
					};
					
					// Fires after 1.5 s unless cancelPendingLongPress runs first, e.g. on a move
					// beyond 5 px, a new down, a tap handled by the listener, or setTranslation.
					postDelayed(checkLongPressCallback, 1500);
				}
			}
		}
		// Returning true on down claims the gesture, so its later events are delivered to this
		// view.
		return true;
		
		case MotionEvent.ACTION_UP:
		{
			// An up that comes after a fired long press is consumed without a tap; without a
			// listener the event falls through and returns false.
			if (wordTapListener != null && (pressState == null || !pressState.longPressed)) {
				cancelPendingLongPress();
				
				final DrawInfo drawInfo = findDrawInfoAt(ev.getX(), ev.getY());
				
				if (drawInfo != null && drawInfo.language >= 0) {
					
					// The selection is stored so that onDraw highlights the tapped word.
					this.selection = findWordSelection(drawInfo, ev.getX(), ev.getY());
					
					if (selection != null)
						invalidate();
					
					String targetValue = drawInfo.text;
					
					// For item text "dom / house", tapping "house" sends "house" in WordTap mode;
					// if no word was hit, or in any other mode, the whole "dom / house" is sent.
					if (tapMode == TapMode.WordTap && selection != null)
						targetValue = selection.word;
					
					if (targetValue != null && wordTapListener != null)
					{
						final String word = targetValue;
						
						// The listener runs 100 ms after the tap and the selection is cleared 100
						// ms after that, so the word stays highlighted for about 200 ms.
						postDelayed(new Runnable() {
							
							@Override
							public void run()
							{
								wordTapListener.onWordTap(word, drawInfo.language);

								// keep the selection highlighted briefly before clearing it

								postDelayed(new Runnable() {
									
									@Override
									public void run()
									{
										selection = null;
										postInvalidate();
									}
								}, 100);
							}
						}, 100);
						
						
						return true;
					}
				}
			}
			else {
				// a long press has already been handled
				return true;
			}
		}
		// An up that produced no tap falls through and returns false.
		break;
		
		default:
			
			if (pressState != null) {
				
				// A live press is cancelled once the pointer has moved more than 5 px from the
				// down point on either axis.
				if (Math.abs(pressState.downX - ev.getX()) > 5 || Math.abs(pressState.downY - ev.getY()) > 5) {
					
					cancelPendingLongPress();
				}
			}
		}
		
		return false;
	}
	
	private WordSelection findWordSelection(DrawInfo info, float x, float y)
	{
		// Words are split on spaces and slashes and advanced by their measured width plus one
		// space width, and the first word whose box lies right of and below the touch point is
		// returned.
		if (info != null && info.language >= 0) {
	    
			int left = getPaddingLeft();
			String[] words = info.text.split("[ /]"); // get the keywords
			float startX = left + info.left;
			float startY = getPaddingTop() + info.top;
			float blockX = info.maxWidth;
			float lineLastX = 0;
			float spaceSize = info.textPaint.measureText(" ");
			
			for (String word : words) {
				
				PointF wordSize = TextLayout.measureSingleLine(word, info.textPaint);
				
				// A word matches when the touch is left of its right edge and above its bottom;
				// e.g. words "big" and "dog" 30 px wide, a 5 px space and 20 px height with no
				// offsets: a touch at (50,10) passes "big" (right edge 30) and returns "dog" with
				// left 35.
				if ((startX + wordSize.x) > x && (startY + wordSize.y) > y)
				{
					if (word.equals("-"))
						return null;
					
					return new WordSelection(stripTrailingPunctuation(word), startX, startY, wordSize, info);

				}
				else
				{
					lineLastX += wordSize.x;
					
					startX += wordSize.x;
					
					// When the running line width reaches maxWidth, the current word counts as
					// wrapped: it is placed at the start of the next line and tested there.
					if (lineLastX >= blockX)
					{
						startX = left + info.left + wordSize.x;
						startY += wordSize.y;
						
						lineLastX = wordSize.x;
						
						if (startX > x && (startY + wordSize.y) > y)
						{
							return new WordSelection(stripTrailingPunctuation(word), startX - wordSize.x, startY, wordSize, info);
						}						
					}
					
					lineLastX += spaceSize;					
					startX += spaceSize;
				}
			}
		}
		
		return null;
	}

	private static final char[] trailingPunctuation = {'.', ',', ';', ':', '!', '?', ')', '('};
	
	/**
	 * Repeatedly strips trailing characters from trailingPunctuation, e.g. "(word)." becomes
	 * "(word". Stops when the word becomes empty; an empty input is returned as it is.
	 */
	private String stripTrailingPunctuation(String word)
	{
		boolean testAgain = word.length() > 0;
		
		while (testAgain)
		{
			testAgain = false;
			
			int lastIdx = word.length() - 1;
			
			for (char ch : trailingPunctuation)
			{
				if (word.charAt(lastIdx) == ch) {
					
					word = word.substring(0, lastIdx);
					
					if (word.length() > 0)
						testAgain = true;
					
					break;
				}
			}
		}
		
		return word;
	}

	private DrawInfo findDrawInfoAt(float x, float y)
	{
		// Returns the first item whose padding-shifted box contains the point; left and top edges
		// are inclusive and right and bottom exclusive, so a point on a shared edge goes to the
		// lower or right item; null if there is no list or no hit.
		if (drawInfos != null)
		{
			float left = getPaddingLeft();
			float top = 0;

			for (DrawInfo inf : drawInfos) {
				
				top = getPaddingTop() + inf.top;
		
				if ((left + inf.left) <= x && top <= y && (left + inf.left + inf.size.x) > x && (top + inf.size.y) > y) {
					return inf;
				}
			}
		}
		
		return null;
	}
    
	/**
	 * downX and downY anchor the 5 px move threshold, and onDraw highlights the item only when
	 * longPressed is set and cancelled is clear.
	 */
	private class PressState {
		public DrawInfo info;
		public float downX, downY;
		public boolean longPressed;
		public boolean cancelled;
		
		public PressState(DrawInfo info) {
			this.info = info;
			this.longPressed = false;
			this.cancelled = true;
		}
	}
	
	/**
	 * left and top already include the padding, so onDraw uses them directly as view coordinates.
	 */
	private class WordSelection {
		public float left, top;
		public String word;
		public PointF size;
		public DrawInfo info;
		
		public WordSelection(String word, float left, float top, PointF size, DrawInfo info) {
			this.word = word;
			this.left = left;
			this.top = top;
			this.size = size;
			this.info = info;
		}
	}
	
	public void clearDrawInfos()
	{
		// Empties and drops the list so the next measure rebuilds it; unlike setPhrases, no
		// invalidate is requested here.
		if (drawInfos != null) {
			drawInfos.clear();
			drawInfos = null;
		}
		
		requestLayout();
	}
}
