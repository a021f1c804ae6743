// Stand-in for the Parse client's ParseObject: one object of a class, read from the local store
// that stands for the Parse server (see ParseQuery). Dates are ISO-8601 strings in UTC, geo points
// are {"latitude": .., "longitude": ..}.
package com.parse;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class ParseObject
{
	private final JSONObject json;

	ParseObject(JSONObject json)
	{
		this.json = json;
	}

	/** A new format each time: SimpleDateFormat is not thread-safe. */
	static SimpleDateFormat isoFormat()
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	public String getObjectId()
	{
		return getString("objectId");
	}

	public String getString(String key)
	{
		return json.isNull(key) ? null : json.optString(key);
	}

	public int getInt(String key)
	{
		return json.optInt(key);
	}

	public Date getDate(String key)
	{
		String iso = getString(key);
		if (iso == null)
		{
			return null;
		}
		try
		{
			return isoFormat().parse(iso);
		}
		catch (java.text.ParseException e)
		{
			return null;
		}
	}

	public ParseGeoPoint getParseGeoPoint(String key)
	{
		JSONObject point = json.optJSONObject(key);
		if (point == null)
		{
			return null;
		}
		ParseGeoPoint geoPoint = new ParseGeoPoint();
		geoPoint.setLatitude(point.optDouble("latitude"));
		geoPoint.setLongitude(point.optDouble("longitude"));
		return geoPoint;
	}
}
