// Stand-in for ZBar's Image (net.sourceforge.zbar): a camera frame handed to ImageScanner. Only
// the "Y800" format is read: one luminance byte a pixel, row after row, as the Y plane at the
// start of the camera's preview frame.
package net.sourceforge.zbar;

public class Image
{
	int width;
	int height;
	String format;
	byte[] data;

	public Image(int width, int height, String format)
	{
		this.width = width;
		this.height = height;
		this.format = format;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}
}
