package com.mibetia.dict.entry;

/**
 * A section of a browsing list: its name, the 1-based position of its first word and the number
 * of words in it.
 */
public class Label {

	/**
	 * 1-based: the first section of a list starts at 1.
	 */
	private int firstPosition;

	private int wordCount;

	private String name;

	public Label() {
	}

	public int getFirstPosition() {
		return firstPosition;
	}

	public void setFirstPosition(int firstPosition) {
		this.firstPosition = firstPosition;
	}

	public int getWordCount() {
		return wordCount;
	}

	public void setWordCount(int wordCount) {
		this.wordCount = wordCount;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The section name, as the fast scroller shows it.
	 */
	@Override
	public String toString() {
		// Null when no name was set.
		return name;
	}
}
