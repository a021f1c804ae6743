// Stand-in for ZBar's ImageScanner (net.sourceforge.zbar), a native barcode library with no build
// for this JVM. It reads QR codes with ZXing (com.google.zxing:core) from the luminance plane of a
// "Y800" Image. ZXing looks at the whole image, so the density settings are not used.
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class ImageScanner
{
	private final QRCodeReader reader = new QRCodeReader();
	private final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
	private List<Symbol> results = new ArrayList<Symbol>();

	public ImageScanner()
	{
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
	}

	public void setConfig(int symbology, int config, int value)
	{
	}

	/**
	 * Looks for a QR code in the image and answers how many codes it found (0 or 1); getResults
	 * then holds them.
	 */
	public int scanImage(Image image)
	{
		results = new ArrayList<Symbol>();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width,
				image.height, 0, 0, image.width, image.height, false);
		try
		{
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
			results.add(new Symbol(result.getText()));
		}
		catch (ReaderException e)
		{
			// No code, or one that can't be read: nothing found.
		}
		finally
		{
			reader.reset();
		}
		return results.size();
	}

	public SymbolSet getResults()
	{
		return new SymbolSet(results);
	}
}
