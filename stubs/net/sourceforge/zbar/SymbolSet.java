// Stand-in for ZBar's SymbolSet: the barcodes found by the last scan.
package net.sourceforge.zbar;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SymbolSet implements Iterable<Symbol> {

	private final List<Symbol> mSymbols;

	SymbolSet(List<Symbol> symbols) {
		mSymbols = Collections.unmodifiableList(symbols);
	}

	public int size() {
		return mSymbols.size();
	}

	@Override
	public Iterator<Symbol> iterator() {
		return mSymbols.iterator();
	}
}
