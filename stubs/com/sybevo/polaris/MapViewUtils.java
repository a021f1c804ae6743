// Stand-in for the Polaris map library's MapViewUtils: bounds a marker so that the centre of its
// bottom edge sits on the annotation's point (the origin).
package com.sybevo.polaris;

import android.graphics.drawable.Drawable;

public final class MapViewUtils
{
	public static Drawable boundMarkerCenterBottom(Drawable marker)
	{
		int width = marker.getIntrinsicWidth();
		int height = marker.getIntrinsicHeight();
		marker.setBounds(-width / 2, -height, width - width / 2, 0);
		return marker;
	}
}
