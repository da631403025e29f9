// Stand-in for the in-app billing helper's purchase (obfuscated name g).
package com.android.a;

public class g {
	static final int STATE_PURCHASED = 0;

	private final int purchaseState;

	g(int purchaseState) {
		this.purchaseState = purchaseState;
	}

	/** The purchase state; 0 is purchased. */
	public int c() {
		return purchaseState;
	}
}
