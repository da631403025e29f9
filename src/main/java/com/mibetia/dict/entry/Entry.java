package com.mibetia.dict.entry;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a result list: a dictionary word, a web result or a placeholder row.
 * For dictionary words the stem is the WORD column, the prefix the PRE column (it carries its own
 * trailing space, e.g. "to "), the gloss the PHONETIC column, the rank the record's position in the
 * browsing list, the type the language (0 or 1) and the examples the translations. Negative types
 * mark placeholder rows.
 */
public class Entry {

	public enum Source {
		SourceDictionary,
		SourceWiki,
		SourceGoogleTranslate,
		SourceBingTanslate
	}

	private String stem;

	private String prefix;

	private String gloss;

	private int rank;

	private int type;

	/**
	 * Entries come from the dictionary unless set otherwise.
	 */
	private Source source = Source.SourceDictionary;

	/**
	 * The live list is returned, and callers add translations to it directly.
	 */
	private final List<String> examples = new ArrayList<String>();

	public Entry() {
	}

	public String getStem() {
		return stem;
	}

	public void setStem(String stem) {
		this.stem = stem;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getGloss() {
		return gloss;
	}

	public void setGloss(String gloss) {
		this.gloss = gloss;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Source getSource() {
		return source;
	}

	public void setSource(Source source) {
		this.source = source;
	}

	public List<String> getExamples() {
		return examples;
	}

	/**
	 * The translations as one line, e.g. "dom, domek".
	 */
	public String getExamplesText() {
		// An empty list gives an empty string.
		return TextUtils.join(", ", examples);
	}

	/**
	 * The word as shown: prefix and stem, e.g. "to be".
	 */
	public String getHeadword() {
		// A null prefix gives the stem alone.
		return prefix == null ? stem : prefix + stem;
	}

	/**
	 * Orders by stem ignoring case, then by language.
	 */
	public int compareEntries(Entry other) {
		// Both stems must be non-null.
		int result = stem.compareToIgnoreCase(other.stem);
		// For equal stems, language 0 sorts before language 1.
		return result != 0 ? result : type - other.type;
	}

	/**
	 * A word is the same when it comes from the same source, language and rank with the same stem;
	 * web results have no rank, so for them the stem tells them apart.
	 */
	@Override
	public boolean equals(Object o) {
		// Also false for null.
		if (!(o instanceof Entry))
			return false;
		Entry e = (Entry) o;
		return type == e.type && rank == e.rank && source == e.source && TextUtils.equals(stem, e.stem);
	}

	@Override
	public int hashCode() {
		// Built from the same fields as equals except source, so equal entries always share a
		// hash.
		return 31 * (31 * type + rank) + (stem == null ? 0 : stem.hashCode());
	}
}
