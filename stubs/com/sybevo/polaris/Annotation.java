// Stand-in for the Polaris map library's Annotation: a point on the map with a title (shown in the
// callout) and the marker drawn there.
package com.sybevo.polaris;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;

public class Annotation
{
	private final GeoPoint point;
	private final String title;
	private Drawable marker;

	public Annotation(GeoPoint point, String title)
	{
		this.point = point;
		this.title = title;
	}

	public GeoPoint getPoint()
	{
		return point;
	}

	public String getTitle()
	{
		return title;
	}

	public Drawable getMarker()
	{
		return marker;
	}

	public void setMarker(Drawable marker)
	{
		this.marker = marker;
	}
}
