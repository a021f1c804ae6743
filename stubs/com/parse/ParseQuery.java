// Stand-in for the Parse client's ParseQuery (old, non-generic API) and for the Parse server it
// asks. The store is a folder on this machine, named by the system property "parse.dir" (default
// "stubs/data/parse" under the working directory), holding one file <ClassName>.json per class:
// a JSON array of objects, each with its "objectId" and its fields. The store stands for both
// the server and the phone's cache, so every cache policy answers from it, once.
package com.parse;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ParseQuery
{
	public enum CachePolicy
	{
		CACHE_ONLY, CACHE_THEN_NETWORK
	}

	private final String className;
	private int limit = 100; // Parse's default
	// The find still waiting for its answer; cancel forgets it, and a later find asks again.
	private volatile Object pending;

	public ParseQuery(String className)
	{
		this.className = className;
	}

	public void setCachePolicy(CachePolicy policy)
	{
		// one store for cache and server: every policy answers the same, once
	}

	public void setLimit(int limit)
	{
		this.limit = limit;
	}

	/** Reads the class off the main thread and answers on it, unless cancelled before. */
	public void findInBackground(final FindCallback callback)
	{
		final Handler main = new Handler(Looper.getMainLooper());
		final Object call = new Object();
		pending = call;
		new Thread(new Runnable()
		{
			public void run()
			{
				List<ParseObject> found = null;
				ParseException error = null;
				try
				{
					JSONArray array = read(className);
					found = new ArrayList<ParseObject>();
					for (int i = 0; i < array.length() && i < limit; i++)
					{
						found.add(new ParseObject(array.getJSONObject(i)));
					}
				}
				catch (IOException | JSONException e)
				{
					found = null;
					error = new ParseException("cannot read class " + className, e);
				}
				final List<ParseObject> objects = found;
				final ParseException e = error;
				main.post(new Runnable()
				{
					public void run()
					{
						if (pending == call)
						{
							pending = null;
							callback.done(objects, e);
						}
					}
				});
			}
		}).start();
	}

	public void cancel()
	{
		pending = null;
	}

	static File file(String className)
	{
		return new File(System.getProperty("parse.dir", "stubs/data/parse"), className + ".json");
	}

	/** The class's objects; a class with no file has none. */
	static synchronized JSONArray read(String className) throws IOException, JSONException
	{
		File file = file(className);
		if (!file.exists())
		{
			return new JSONArray();
		}
		return new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	static synchronized void write(String className, JSONArray array) throws IOException, JSONException
	{
		File file = file(className);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), array.toString(2).getBytes(StandardCharsets.UTF_8));
	}
}
