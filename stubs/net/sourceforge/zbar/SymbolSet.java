// Stand-in for ZBar's SymbolSet (net.sourceforge.zbar): the codes ImageScanner found in its last
// image, to iterate.
package net.sourceforge.zbar;

import java.util.Iterator;
import java.util.List;

public class SymbolSet implements Iterable<Symbol>
{
	private final List<Symbol> symbols;

	SymbolSet(List<Symbol> symbols)
	{
		this.symbols = symbols;
	}

	@Override
	public Iterator<Symbol> iterator()
	{
		return symbols.iterator();
	}
}
