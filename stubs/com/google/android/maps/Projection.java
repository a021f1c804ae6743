// Stand-in for Google Maps v1's Projection: turns a GeoPoint into the map view's pixels. Web
// Mercator with 256-pixel tiles, at the map's centre and zoom, the centre at the middle of the view.
package com.google.android.maps;

import android.graphics.Point;

public class Projection
{
	private final double worldSize;
	private final double originX;
	private final double originY;

	public Projection(GeoPoint centre, int zoom, int width, int height)
	{
		worldSize = 256.0 * (1 << zoom);
		originX = worldX(centre) - width / 2.0;
		originY = worldY(centre) - height / 2.0;
	}

	public Point toPixels(GeoPoint in, Point out)
	{
		out.set((int) Math.round(worldX(in) - originX), (int) Math.round(worldY(in) - originY));
		return out;
	}

	private double worldX(GeoPoint point)
	{
		return (point.getLongitudeE6() / 1E6 + 180) / 360 * worldSize;
	}

	private double worldY(GeoPoint point)
	{
		double sin = Math.sin(Math.toRadians(point.getLatitudeE6() / 1E6));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
	}
}
