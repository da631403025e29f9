package com.mibetia.dict.entry;

/**
 * A section of a browsing list: its name, the 1-based position of its first word (count) and the
 * number of words in it (rank).
 */
public class Label {

	private int count;

	private int rank;

	private String name;

	public Label() {
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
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
		return name;
	}
}
