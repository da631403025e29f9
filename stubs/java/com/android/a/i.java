// Stand-in for the in-app billing helper's sku details (obfuscated name i).
package com.android.a;

public class i {
	private final String price;

	i(String price) {
		this.price = price;
	}

	/** The formatted price. */
	public String b() {
		return price;
	}
}
