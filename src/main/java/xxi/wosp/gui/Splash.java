package xxi.wosp.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import xxi.wosp.R;

/**
 * Launcher activity, also opened by a received push. Shows the splash layout for SPLASH_TIME ms,
 * then opens MainActivity and finishes, so Back from the home screen does not return here.
 */
public class Splash extends Activity
{
	private static final int SPLASH_TIME = 2000;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				startActivity(new Intent(Splash.this, MainActivity.class));
				finish();
			}
		}, SPLASH_TIME);
	}
}
