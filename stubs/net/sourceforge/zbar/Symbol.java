// Stand-in for ZBar's Symbol: one decoded barcode.
package net.sourceforge.zbar;

public class Symbol {

	private final String mData;

	Symbol(String data) {
		mData = data;
	}

	public String getData() {
		return mData;
	}
}
