package xxi.wosp.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class GrabIt
{
	/**
	 * Draws the view, as it is now, into a new bitmap of its size. The view must already be laid
	 * out: a view of width or height 0 makes createBitmap throw.
	 */
	public static Bitmap takeScreenshot(View view)
	{
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		return bitmap;
	}
}
