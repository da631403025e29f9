package com.mibetia.dict.text;

/**
 * Folds a word into the form the WORDNORM columns hold: lower case without diacritics, with the
 * Polish "ł" (which has no decomposition) turned into "l". For example "Żółć" gives "zolc".
 */
public class Normalizer {

	public static String normalize(String text) {
		// Lower case first; NFD then splits accented letters into a base letter and combining
		// marks, which \p{M} removes.
		String decomposed = java.text.Normalizer.normalize(text.toLowerCase(), java.text.Normalizer.Form.NFD);
		// ł has no decomposition; because the text is already lower case, Ł is covered too.
		return decomposed.replaceAll("\\p{M}", "").replace('ł', 'l');
	}
}
