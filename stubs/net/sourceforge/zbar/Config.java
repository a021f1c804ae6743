// Stand-in for ZBar's Config (net.sourceforge.zbar), a native barcode library with no build for
// this JVM: the names of the scanner settings HomeFragment passes to ImageScanner.setConfig.
package net.sourceforge.zbar;

public class Config
{
	// Scan every n-th column / row of the image.
	public static final int X_DENSITY = 0x100;
	public static final int Y_DENSITY = 0x101;
}
