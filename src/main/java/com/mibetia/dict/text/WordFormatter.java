/*
 * Tidies dictionary entries for display. cleanTranslation drops grammar-marker tokens, replaces
 * suffix tokens with words and turns punctuation into spaces. stripTrailingGroups cuts bracketed
 * notes off the end of a string.
 */
package com.mibetia.dict.text;

import java.util.StringTokenizer;

public class WordFormatter {

	private static final String[] markers = { "(m)", "(f)", "(mf)", "(m/f)", "(fpl)", "pl", "(I)", "(II)", "(III)",
		"(IV)", "(fig)", "(colloq)", "(S-Am)", "(mpl)", "(Mex)", "(Arg. slang)", "m + f", "m", "{a}", "{n}", "{v}",
		"{adv}", "{id}", "{prep}", "(-en)", "(-et)" };

	/**
	 * Parallel to articles: the suffix at index i is replaced by the article at the same index, so
	 * both arrays must keep equal length and order.
	 */
	private static final String[] suffixes = { "(s)", "(e)", "(r)", "(pl)", "s.", "(r,s)", "(s,r)", "(r,e)", "(s,r,e)",
		"sg", "sy" };

	private static final String[] articles = { "das", "die", "der", "", "sich", "der oder das", "das oder der",
		"der oder die", "das oder der oder die", "something", "somebody" };


	/**
	 * Splits on spaces, semicolons and commas, drops tokens equal to a marker ignoring case, and
	 * maps suffix tokens through articles. Example: "Haus (s); home" yields tokens "Haus", "(s)",
	 * "home" and returns "Haus das home".
	 */
	public static String cleanTranslation(String value) {
		StringTokenizer st = new StringTokenizer(value, " ;,");
		StringBuilder output = new StringBuilder();

		while (st.hasMoreElements()) {
			String currentWord = (String) st.nextElement();
			boolean containsSkip = false;
			for (String skip : markers) {
				if (skip.equalsIgnoreCase(currentWord)) {
					containsSkip = true;
					break;
				}
			}
			if (containsSkip == false) {
				int index;
				for (index = 0; index < suffixes.length; index++)
					if (suffixes[index].equalsIgnoreCase(currentWord))
						break;
				// index equals suffixes.length only when no suffix matched, and then the token is
				// kept unchanged.
				currentWord = index == suffixes.length ? currentWord : articles[index];
				output.append(currentWord);
				output.append(" ");
			}
		}

		String result = output.toString().trim();
		if (result.endsWith(")")) // drop a trailing "(...)" group
		{
			int idx = result.lastIndexOf('(');
			// A group starting at index 0 is kept; when a group is cut, the space before it stays.
			if (idx > 0) {
				result = result.substring(0, idx);
			}
		}
		if (result.startsWith("-"))
			result = result.substring(1).trim();
		// Punctuation and brackets become spaces rather than being removed, so the result can hold
		// double or trailing spaces.
		return result.replaceAll("[ ,;.!?\\(\\)\\[\\]]", " ");
	}

	/**
	 * Repeatedly removes trailing "(...)" or "{...}" groups and the spaces before them. It stops
	 * at a group that starts at index 0, at a non-group ending or when nothing is left.
	 */
	public static String stripTrailingGroups(String text) {
		StringBuilder sb = new StringBuilder(text);
		char chr;
		
		while (sb.length() > 0) {
			chr = sb.charAt(sb.length() - 1);
			if (chr == ')' || chr == '}') {
				int chrIdx;
				if (chr == ')')
					chrIdx = sb.lastIndexOf("(");
				else
					chrIdx = sb.lastIndexOf("{");

				// Example: "word (x)" finds '(' at 5, steps back past the space at 4 and truncates
				// to "word".
				if (chrIdx > 0) {
					while (--chrIdx >= 0)
						if(sb.charAt(chrIdx) != ' ')
							break;
					sb.setLength(chrIdx + 1);
				} else
					break;
			} else
				break;
		}
		
		return sb.toString();
	}

}
