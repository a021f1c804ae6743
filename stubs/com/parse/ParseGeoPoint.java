// Stand-in for the Parse client's ParseGeoPoint: a latitude and longitude in degrees.
package com.parse;

public class ParseGeoPoint
{
	private double latitude;
	private double longitude;

	public ParseGeoPoint()
	{
	}

	public double getLatitude()
	{
		return latitude;
	}

	public void setLatitude(double latitude)
	{
		this.latitude = latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}

	public void setLongitude(double longitude)
	{
		this.longitude = longitude;
	}
}
