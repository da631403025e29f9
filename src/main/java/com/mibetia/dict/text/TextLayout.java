/*
 * Measures or draws text wrapped to a width, optionally capped at a height, and returns the widest
 * line and the total height as a PointF. Both wrapping routines take a doDraw switch, so measuring
 * and drawing on one API level follow identical line breaks. The public methods pick
 * wrapByBreakText below Jelly Bean and wrapByCharWidth otherwise. A height of -1 means no limit,
 * and a line is placed only if its full line height stays strictly below the limit.
 */
package com.mibetia.dict.text;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Build;

public class TextLayout {

	/**
	 * Sums per-character widths and wraps at the last space before the overflow, or mid-word when
	 * the line has no space. Example with 10 px per character, width 100 and "hello world foo":
	 * line one is "hello" at 50 px, the space is skipped, and line two is "world foo" at 90 px.
	 * The result is (90, 2 line heights).
	 */
	private static PointF wrapByCharWidth(String text, Paint paint, float width, float height, boolean doDraw,
			Canvas canvas, float xStart, float yStart) {
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		// Includes leading, matching the height measureSingleLine returns.
		float lineHeight = (fontMetrics.bottom - fontMetrics.top) + fontMetrics.leading;

		float currentLineWidth = 0;
		float maxLineWidth = 0;
		float currentHeight = 0;

		final int textLength = text.length();
		final float[] charWidths = new float[textLength];
		paint.getTextWidths(text, charWidths);

		float totalWidth = 0;
		for (int i = 0; i < textLength; ++i)
			totalWidth += charWidths[i];

		if (totalWidth > width) {
			int currentLineStart = 0;
			int lastTokenStart = -1;
			float lastTokenWidth = 0;

			// Stops when all text is placed or the next line would reach the height limit;
			// leftover text is neither drawn nor measured.
			while (currentLineStart < textLength && (height == -1 || currentHeight + lineHeight < height)) {
				int i;
				boolean wrapped = false;

				for (i = currentLineStart; i < textLength; ++i) {
					// Wrap text? A line takes at least one character, even one wider than the width.
					if (i > currentLineStart && currentLineWidth + charWidths[i] > width) {
						wrapped = true;
						break;
					}
					// Remember last space letter
					else if (text.charAt(i) == ' ') {
						lastTokenStart = i;
						lastTokenWidth = currentLineWidth;
					}

					currentLineWidth += charWidths[i];
				}

				boolean skipSpace;
				// Wrapped after a space: end the line there and skip the space
				if (wrapped && lastTokenStart != -1) {
					// lastTokenWidth was taken before the space was added, so the line width
					// excludes the space and everything after it.
					skipSpace = true;
					currentLineWidth = lastTokenWidth;
				}
				// Otherwise end the line where the scan stopped
				else {
					skipSpace = false;
					lastTokenStart = i;
				}

				maxLineWidth = Math.max(maxLineWidth, currentLineWidth);

				// Draw current text substring
				if (doDraw)
					canvas.drawText(text, currentLineStart, lastTokenStart, xStart, yStart + currentHeight
							- fontMetrics.top, paint);

				// Skips the breaking space so the next line does not start with it; a mid-word
				// break resumes at the character that overflowed.
				currentLineStart = lastTokenStart + (skipSpace ? 1 : 0);
				currentHeight += lineHeight;
				currentLineWidth = 0;
				lastTokenStart = -1;
				lastTokenWidth = 0;
			}
		} else if (height == -1 || lineHeight < height) {
			// Draw single line
			if (doDraw)
				canvas.drawText(text, 0, text.length(), xStart, yStart + 0 - fontMetrics.top, paint);

			// Reached only when one line fits the height; otherwise the result stays (0, 0).
			currentHeight = fontMetrics.bottom - fontMetrics.top + fontMetrics.leading;
			maxLineWidth = totalWidth;
		}

		return new PointF(maxLineWidth, currentHeight);
	}

	/**
	 * Lets Paint.breakText count the characters that fit, then steps back to a space. With the
	 * same "hello world foo" example, 10 characters fit and the step-back stops at the space at
	 * index 5, so line one is "hello". The space then begins " world foo", which fits in 100 px.
	 * The result is (100, 2 line heights).
	 */
	private static PointF wrapByBreakText(String text, Paint paint, float width, float height, boolean doDraw,
			Canvas canvas, float xStart, float yStart) {
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		float lineHeight = (fontMetrics.bottom - fontMetrics.top) + fontMetrics.leading;
		float currentHeight = 0;
		float maxLineWidth = 0;
		int currentLineStart = 0, i, countDown, countOfChars;
		float[] widths;
		final int textLength = text.length();

		widths = new float[textLength];
		paint.getTextWidths(text, widths);

		float currentLineWidth = 0;

		// Loops only while the remainder does not fit; the final fitting piece, whose count stays
		// in countOfChars, is handled after the loop.
		while ((countOfChars = paint.breakText(text, currentLineStart, textLength, true, width, null)) < textLength
				- currentLineStart) {
			if (height != -1 && !(currentHeight + lineHeight < height)) {
				break;
			}
			// A line takes at least one character, even one wider than the width; a last such
			// character is left to the last line below.
			if (countOfChars == 0) {
				countOfChars = 1;
				if (countOfChars == textLength - currentLineStart)
					break;
			}

			// Step back to search space
			for (countDown = (countOfChars + currentLineStart); countDown > currentLineStart; --countDown) {
				// The search starts at the first character that did not fit, so a space right
				// after a full line is also a break point.
				if (text.charAt(countDown) == ' ')
					break;
			}

			// Break at the last space, if one was found
			if (countDown > currentLineStart)
				countOfChars = countDown - currentLineStart;

			currentLineWidth = 0;

			for (i = currentLineStart; i < currentLineStart + countOfChars; ++i)
				currentLineWidth += widths[i];

			maxLineWidth = Math.max(maxLineWidth, currentLineWidth);

			if (doDraw)
				canvas.drawText(text, currentLineStart, currentLineStart + countOfChars, xStart, yStart + currentHeight
						- fontMetrics.top, paint);

			currentLineStart += countOfChars;

			currentHeight += lineHeight;
		}

		currentLineWidth = 0;

		for (i = currentLineStart; i < currentLineStart + countOfChars; ++i)
			currentLineWidth += widths[i];

		maxLineWidth = Math.max(maxLineWidth, currentLineWidth);

		// The last piece is drawn and counted only if its line also fits the height.
		if (height == -1 || (currentHeight + lineHeight < height)) {
			if (doDraw)
				canvas.drawText(text, currentLineStart, currentLineStart + countOfChars, xStart, yStart + currentHeight
						- fontMetrics.top, paint);

			currentHeight += lineHeight;
		}

		return new PointF(maxLineWidth, currentHeight);
	}

	/**
	 * Measures only, so the canvas is null and the start offsets are zero.
	 */
	public static PointF measureWrapped(String text, Paint paint, float width, float height) {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? wrapByBreakText(text, paint, width, height, false, null, 0, 0)
				: wrapByCharWidth(text, paint, width, height, false, null, 0, 0);
	}

	public static PointF measureWrapped(String text, Paint paint, float width) {
		return measureWrapped(text, paint, width, -1);
	}

	public static PointF drawWrapped(String text, Paint paint, Canvas canvas, float xStart, float yStart,
			float width, float height) {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? wrapByBreakText(text, paint, width, height, true, canvas, xStart, yStart)
				: wrapByCharWidth(text, paint, width, height, true, canvas, xStart, yStart);
	}

	public static PointF drawWrapped(String text, Paint paint, Canvas canvas, float xStart, float yStart,
			float width) {
		return drawWrapped(text, paint, canvas, xStart, yStart, width, -1);
	}

	public static PointF measureSingleLine(String text, Paint paint) {
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();

		float x = paint.measureText(text);
		float y = fontMetrics.bottom - fontMetrics.top;
		y += fontMetrics.leading;

		return new PointF(x, y);
	}
}
