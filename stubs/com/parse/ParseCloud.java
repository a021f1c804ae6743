// Stand-in for the Parse client's ParseCloud and for the server's cloud code. The one function,
// "scanVolunteer", records in the store's Volunteer class (see ParseQuery) the volunteer whose
// "identifier" is given, with the given "location" (ParseGeoPoint) and "lastScanDate" (Date);
// a volunteer not there yet becomes a new object with a new objectId. It answers that objectId.
package com.parse;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseCloud
{
	public static <T> void callFunctionInBackground(final String name, final Map<String, ?> params,
			final FunctionCallback<T> callback)
	{
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable()
		{
			public void run()
			{
				String result = null;
				ParseException error = null;
				if (!"scanVolunteer".equals(name))
				{
					error = new ParseException("no cloud function " + name, null);
				}
				else
				{
					try
					{
						result = scanVolunteer(params);
					}
					catch (IOException | JSONException e)
					{
						error = new ParseException("scanVolunteer failed", e);
					}
				}
				final String answer = result;
				final ParseException e = error;
				main.post(new Runnable()
				{
					@SuppressWarnings("unchecked")
					public void run()
					{
						callback.done((T) answer, e);
					}
				});
			}
		}).start();
	}

	private static String scanVolunteer(Map<String, ?> params) throws IOException, JSONException
	{
		String identifier = (String) params.get("identifier");
		ParseGeoPoint location = (ParseGeoPoint) params.get("location");
		Date lastScanDate = (Date) params.get("lastScanDate");
		synchronized (ParseQuery.class)
		{
			JSONArray volunteers = ParseQuery.read("Volunteer");
			JSONObject volunteer = null;
			for (int i = 0; i < volunteers.length() && volunteer == null; i++)
			{
				if (identifier.equals(volunteers.getJSONObject(i).optString("identifier")))
				{
					volunteer = volunteers.getJSONObject(i);
				}
			}
			if (volunteer == null)
			{
				volunteer = new JSONObject();
				volunteer.put("objectId", UUID.randomUUID().toString().replace("-", "").substring(0, 10));
				volunteer.put("identifier", identifier);
				volunteers.put(volunteer);
			}
			volunteer.put("location", new JSONObject()
					.put("latitude", location.getLatitude())
					.put("longitude", location.getLongitude()));
			volunteer.put("lastScanDate", ParseObject.isoFormat().format(lastScanDate));
			ParseQuery.write("Volunteer", volunteers);
			return volunteer.getString("objectId");
		}
	}
}
