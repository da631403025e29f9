/*
 * Turns a dictionary entry and its phrases into a list of DrawInfo records, each with its text or
 * image, paints, language tag, left and top offset and measured size, in the order they are drawn.
 * buildItems moves one running top offset down the page: every text block is measured by addText
 * at the available width, and its height pushes the next block down. A single static text size
 * level, starting from the settings and kept between -2 and 2, sets every font size; the increase
 * and decrease methods change it only while the matching can-check allows it. The language tag is
 * the entry's type for headwords, the other language for translations, and -1 for the phonetics
 * and the divider.
 */
package com.mibetia.dict.detail;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.mibetia.dict.AppSettings;
import com.mibetia.dict.engpol.free.R;
import com.mibetia.dict.entry.Entry;
import com.mibetia.dict.text.ScreenUtils;
import com.mibetia.dict.text.TextLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out the items DetailView draws, top to bottom: the headword with its phonetics, the
 * translations, then a divider and the phrases holding the word. The text size level is kept for
 * the process; DetailActivity stores it in the settings when it stops.
 */
public class DetailLayout
{
	/**
	 * The singleton holds no layout state of its own; the size level is static and shared by every
	 * caller.
	 */
	private static final DetailLayout INSTANCE = new DetailLayout();

	/**
	 * With steps of 0.2, level -2 gives a scale of 0.6 and level 2 a scale of 1.4, so the headword
	 * runs from 14.4sp to 33.6sp.
	 */
	private static final int MIN_TEXT_SIZE_LEVEL = -2;
	private static final int MAX_TEXT_SIZE_LEVEL = 2;

	/**
	 * This is read once, when the class loads; later changes stay only in this field.
	 */
	private static int textSizeLevel = AppSettings.getInstance().getZoomModeOnDetail();

	public static DetailLayout getInstance()
	{
		return INSTANCE;
	}

	public static int getTextSizeLevel()
	{
		return textSizeLevel;
	}

	public static boolean canIncreaseTextSize()
	{
		return textSizeLevel < MAX_TEXT_SIZE_LEVEL;
	}

	public static boolean canDecreaseTextSize()
	{
		return textSizeLevel > MIN_TEXT_SIZE_LEVEL;
	}

	/**
	 * At level 2 this does nothing, so repeated taps cannot push the scale past 1.4.
	 */
	public static void increaseTextSize()
	{
		if (canIncreaseTextSize())
			textSizeLevel++;
	}

	public static void decreaseTextSize()
	{
		if (canDecreaseTextSize())
			textSizeLevel--;
	}

	/**
	 * Positions exclude the view's padding. Each level scales the text by a fifth of the base size
	 * (headword 24sp, translations and phrases 18sp, phonetics 0.9 of the headword).
	 */
	public List<DrawInfo> buildItems(Context context, Entry translation, List<Entry> phrases, float width, boolean phraseSearch)
	{
		List<DrawInfo> items = new ArrayList<DrawInfo>();

		if (translation == null)
			return items;

		TypedArray a = context.obtainStyledAttributes(R.styleable.com_mibetia_dict_DetailView);
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// For example, level 1 gives a scale of 1.2, so headwords are 28.8sp and translations
		// 21.6sp.
		float scale = 1 + textSizeLevel * 0.2f;
		float wordSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24 * scale, metrics);
		float translationSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18 * scale, metrics);

		Paint wordPaint = newPaint(a.getColor(R.styleable.com_mibetia_dict_DetailView_wordColor, Color.BLACK), wordSize);
		wordPaint.setFakeBoldText(true);
		Paint phrasePaint = newPaint(a.getColor(R.styleable.com_mibetia_dict_DetailView_wordColor, Color.BLACK), translationSize);
		phrasePaint.setFakeBoldText(true);
		Paint translationPaint = newPaint(a.getColor(R.styleable.com_mibetia_dict_DetailView_translationColor, Color.BLACK), translationSize);
		Paint phoneticPaint = newPaint(a.getColor(R.styleable.com_mibetia_dict_DetailView_phoneticColor, Color.BLACK), wordSize * 0.9f);
		phoneticPaint.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/phonetic.ttf"));
		Paint highlightPaint = newPaint(a.getColor(R.styleable.com_mibetia_dict_DetailView_highlightColor, 0x6633B5E5), 0);
		Drawable divider = a.getDrawable(R.styleable.com_mibetia_dict_DetailView_dividerDrawable);
		// The TypedArray must not be used after recycle, so every attribute is read above this
		// line.
		a.recycle();

		int spacing = ScreenUtils.dpToPx(4, context);

		// The headword starts at the view's top left corner and may wrap across the full width.
		DrawInfo word = addText(items, translation.getHeadword(), wordPaint, highlightPaint, translation.getType(), 0, 0, width);
		// Everything below the headword starts at its measured height.
		float top = word.size.y;

		// The phonetics go beside the headword when they fit, otherwise onto the next line; they
		// are not tappable.
		String gloss = translation.getGloss();
		// A null or empty gloss adds no item.
		if (gloss != null && gloss.length() != 0) {
			gloss = " [" + gloss + "]";
			// With a width of 300 and a headword 220 wide, 80 remains. A bracketed gloss measuring
			// 95 goes onto its own line without its leading space, which substring(1) drops; a
			// shorter gloss sits to the right of the headword.
			if (TextLayout.measureSingleLine(gloss, phoneticPaint).x > width - word.size.x)
				top += addText(items, gloss.substring(1), phoneticPaint, highlightPaint, -1, 0, top, width).size.y;
			else
				addText(items, gloss, phoneticPaint, highlightPaint, -1, word.size.x, 0, width - word.size.x);
		}

		// This leaves a gap between the headword block and the translations.
		top += spacing;
		// Translations are tagged 1 minus the entry's type, the other language. Type 0 gives 1,
		// and each translation is prefixed "- " and stacked under the last.
		for (String example : translation.getExamples())
			top += addText(items, "- " + example, translationPaint, highlightPaint, 1 - translation.getType(), 0, top, width).size.y;

		// While the phrase search runs the divider already shows; the page's progress bar marks it.
		if (phraseSearch || (phrases != null && !phrases.isEmpty())) {
			top += spacing;

			// The divider is added only when the theme supplies a drawable. Its height is at least
			// 1 because getIntrinsicHeight returns -1 for a drawable without one.
			if (divider != null) {
				DrawInfo info = new DrawInfo();
				info.language = -1;
				info.image = divider;
				info.top = top;
				info.size = new PointF(width, Math.max(divider.getIntrinsicHeight(), 1));
				items.add(info);
				// The next item starts one spacing below the divider.
				top += info.size.y + spacing;
			}

			// Phrases may be null while the phrase search runs; then only the divider is laid out.
			if (phrases != null) {
				for (Entry phrase : phrases) {
					// Each phrase headword sits one spacing below the current top. Top advances by
					// that spacing plus the headword's height, so the phrase's translations follow
					// right under it.
					top += spacing + addText(items, phrase.getHeadword(), phrasePaint, highlightPaint, phrase.getType(), 0, top + spacing, width).size.y;
					for (String example : phrase.getExamples())
						top += addText(items, "- " + example, translationPaint, highlightPaint, 1 - phrase.getType(), 0, top, width).size.y;
				}
			}
		}

		// Items come out in drawing order, with top never decreasing.
		return items;
	}

	/**
	 * Measures the text wrapped to the given width, appends the record and returns it, so callers
	 * can read its size to move their running top.
	 */
	private static DrawInfo addText(List<DrawInfo> items, String text, Paint paint, Paint highlightPaint, int language, float left, float top, float width)
	{
		DrawInfo info = new DrawInfo();
		info.language = language;
		info.text = text;
		info.left = left;
		info.top = top;
		info.maxWidth = width;
		info.size = TextLayout.measureWrapped(text, paint, width);
		info.textPaint = paint;
		info.highlightPaint = highlightPaint;
		items.add(info);
		return info;
	}

	/**
	 * Each paint is anti-aliased and carries only a colour and a text size; no style is set here.
	 */
	private static Paint newPaint(int color, float textSize)
	{
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setTextSize(textSize);
		paint.setAntiAlias(true);
		return paint;
	}
}
