package com.mibetia.dict.detail;

import android.content.Context;

/**
 * A place a piece of text is kept in and read back from, such as the system clipboard.
 */
public interface TextStore {

	/**
	 * Keeps value so that load can return it.
	 */
	void save(Context ctx, String value);

	/**
	 * Returns the kept text, or null when there is none.
	 */
	String load(Context ctx);
}
