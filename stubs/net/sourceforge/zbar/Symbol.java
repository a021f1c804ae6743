// Stand-in for ZBar's Symbol (net.sourceforge.zbar): one code found by ImageScanner, with the
// text it holds.
package net.sourceforge.zbar;

public class Symbol
{
	private final String data;

	Symbol(String data)
	{
		this.data = data;
	}

	public String getData()
	{
		return data;
	}
}
