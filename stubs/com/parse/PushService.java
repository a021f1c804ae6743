// Stand-in for the Parse client's PushService: keeps the channel subscribed to and the activity
// a received push opens. No server sends pushes here.
package com.parse;

import android.app.Activity;
import android.content.Context;

public class PushService
{
	private static String channel;
	private static Class<? extends Activity> activity;

	public static void subscribe(Context context, String channel, Class<? extends Activity> activity)
	{
		PushService.channel = channel;
		PushService.activity = activity;
	}
}
