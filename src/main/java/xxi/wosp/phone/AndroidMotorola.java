/*
 * Shows a ringing incoming-call screen: it wakes and unlocks the display, vibrates according to
 * the ringer settings, plays the default ringtone and posts a notification that opens
 * AndroidMotorolaPickUp. Answering stops the ringing and forwards the first_use extra to that
 * screen. Declining or pressing back cancels the notification and closes this screen. A receiver
 * on the Android2x broadcast action lets other screens stop the ringing with the vibra extra or
 * close this screen with the call extra. It is registered in onCreate and unregistered in
 * onDestroy.
 */
package xxi.wosp.phone;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.flurry.android.FlurryAgent;

import xxi.wosp.R;

public class AndroidMotorola extends Activity {
	
	private Button PickUp;
	private Button Decline;
	private Vibrator vibrator;
	/**
	 * Stays null if initSounds fails before the ringtone is created; every use is wrapped in try.
	 */
	private Ringtone ringtone;  
	@Override
	protected void onStart() {
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		super.onStart();
	}
	
	@Override
	protected void onStop() {
	  FlurryAgent.onEndSession(this);
	  super.onStop();
	}
	@Override
	  public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.androidmotorola);
		initButtons();
		initSounds();
	    initNotification();
	    unlockScreen();
	    registerReceiver(broadcastReceiver, new IntentFilter(Android2x.BROADCAST_URI)); //Broadcaster responsible for stopping calls
		
	}
	
	private void unlockScreen()
	{
		Window wind = this.getWindow();
		// Together these flags let the screen show over the lock screen, dismiss the keyguard,
		// turn the display on and keep it on.
		wind.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		wind.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		wind.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		wind.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/** Received an intent from other window **/
	private void receivedIntent(Intent intent)
	{
		try
		{
			// Both extras are checked on the same intent, so a call extra finishes the screen
			// without skipping the vibra check. Exceptions, such as a ringtone never created, are
			// swallowed.
			boolean signal = intent.getBooleanExtra(Android2x.call,false);
			if (signal==true)
				finish();
			signal = intent.getBooleanExtra(Android2x.vibra,false);
			if (signal==true)
			{
				vibrator.cancel();
				ringtone.stop();
			}
		}
		catch (Exception e) {
			// Not touching
		}
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() 
	{
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
	    	receivedIntent(intent);
	    }

	};
	
	void initButtons(){
		PickUp=(Button) findViewById(R.id.accept);
        Decline=(Button) findViewById(R.id.decline);
        PickUp.setOnClickListener(new View.OnClickListener(){
			@Override
	  		public void onClick(View v){
				try{
					ringtone.stop();
					vibrator.cancel();
				}
				catch (Exception e) {
					//Ringtone already stopped
				}
				// first_use is passed on unchanged, so the answered screen picks its clip from the
				// same value.
				Bundle xtras = AndroidMotorola.this.getIntent().getExtras();
		        boolean firstuse = xtras.getBoolean("first_use",false);
				Intent intent = new Intent( getApplicationContext(), AndroidMotorolaPickUp.class);
				intent.putExtra("first_use",  firstuse);
				startActivity(intent);
				finish();
			}
		});
		Decline.setOnClickListener(new View.OnClickListener(){
			@Override
	  		public void onClick(View v){
				FlurryAgent.logEvent("Owsiak declined");
				try{
					vibrator.cancel();
					ringtone.stop();
				}
				catch (Exception e) {
					
				}
				String ns = Context.NOTIFICATION_SERVICE;
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns); 
				mNotificationManager.cancel(Android2x.NotificationID);
				finish();
			}
		});
	}
	
	void initSounds(){  
		try
		{
			vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
			AudioManager managerAu = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			int vibraval=managerAu.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
			// Index 0 stays 0, so vibration starts at once. The other entries alternate on and off
			// times in ms: three 200 ms pulses, three 500 ms pulses and three 200 ms pulses,
			// ending with a 1000 ms pause, 5900 ms in all. A repeat index of -1 plays the pattern
			// once.
			long[] pattern = new long[19];
			int short_gap = 200;
			int medium_gap = 500;
			int long_gap = 1000;
			int dot = 200;     
			int dash = 500;
			
			// VIBRATE_SETTING_ON always vibrates, ONLY_SILENT vibrates only when the ringer is in
			// vibrate mode, and any other setting does not vibrate.
			switch (vibraval) {
				case AudioManager.VIBRATE_SETTING_ON: // Always vibrate
					pattern[1] = dot;
					pattern[2] = short_gap;
					pattern[3] = dot;
					pattern[4] = short_gap;
					pattern[5] = dot;
					pattern[6] = medium_gap;
					pattern[7] = dash;
					pattern[8] = short_gap;
					pattern[9] = dash;
					pattern[10] = short_gap;
					pattern[11] = dash;
					pattern[12] = medium_gap;  
					pattern[13] = dot;
					pattern[14] = short_gap;
					pattern[15] = dot;
					pattern[16] = short_gap;
					pattern[17] = dot;
					pattern[18] = long_gap;
					vibrator.vibrate(pattern, -1);
					break;
				case AudioManager.VIBRATE_SETTING_ONLY_SILENT: // Vibrate only when silent
					int ringermode=managerAu.getRingerMode();
					if (ringermode==AudioManager.RINGER_MODE_VIBRATE)
					{  
						pattern[1] = dot;
						pattern[2] = short_gap;
						pattern[3] = dot;
						pattern[4] = short_gap;
						pattern[5] = dot;
						pattern[6] = medium_gap;
						pattern[7] = dash;
						pattern[8] = short_gap;
						pattern[9] = dash;
						pattern[10] = short_gap;
						pattern[11] = dash;
						pattern[12] = medium_gap;  
						pattern[13] = dot;
						pattern[14] = short_gap;
						pattern[15] = dot;
						pattern[16] = short_gap;
						pattern[17] = dot;
						pattern[18] = long_gap;
						vibrator.vibrate(pattern, -1);
					}
					break;
			}
			// The ringtone plays whatever the vibration setting, but an exception earlier in the
			// block skips it.
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);  
			ringtone.play();
		}
		catch (Exception e) {
			// No ringtone, no vibra
		}
	}
	
	 /**
	  * Returns the superclass result unchanged, so key handling stays the default.
	  */
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (super.onKeyDown(keyCode, event) == false) {
			return false;
		} else {
			return true;
		}
	 }
	 
	@Override
	public void onPause() {
	    super.onPause();
	    try{
	    	// Stopped here and played again in onResume, so leaving the screen silences it and
	    	// coming back starts the ringing again.
	    	ringtone.stop();
	    } catch (Exception e) {}

	}
	     
	@Override
	public void onResume() {
	      super.onResume();
	      try{
	    	  ringtone.play();
	      }catch (Exception e) {}
	}      	  
	
	@Override
	public void onBackPressed()
	{
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns); 
		mNotificationManager.cancel(Android2x.NotificationID);
		finish();
	}
	
	void initNotification()
	{
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns); 
		int icon = android.R.drawable.ic_menu_call;
		CharSequence tickerText = getResources().getString(R.string.Jerzy);
		long when = System.currentTimeMillis();
		// The ticker and the title both come from the same string resource.
		Notification mNotification = new Notification(icon, tickerText, when);
        // Blink the lights and alert only once
        mNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
        mNotification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
 		   
		  Context context = getApplicationContext();
		         CharSequence contentTitle = getResources().getString(R.string.Jerzy);
		         CharSequence contentText = getResources().getString(R.string.Polaczenie);
		   
		         Intent notificationIntent = new Intent(this, AndroidMotorolaPickUp.class);
		         Bundle xtras = AndroidMotorola.this.getIntent().getExtras();
		         boolean firstuse = xtras.getBoolean("first_use",false);
		         notificationIntent.putExtra("first_use",  firstuse);
		         // Tells the answered screen that it was opened from the notification.
		         notificationIntent.putExtra(Android2x.Notify,  true);
		         notificationIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		         // setFlags replaces every flag, wiping the grant flag added just before; the
		         // addFlags after it puts that flag back.
		         notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		         notificationIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		         // Request code 0; FLAG_UPDATE_CURRENT gives a reused PendingIntent this call's extras.
		         PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		   
		         mNotification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		   
		         // The same ID is cancelled by decline, by back and by the answered screen's
		         // onDestroy.
		         mNotificationManager.notify(Android2x.NotificationID, mNotification);
	}
    
    @Override
    public void onDestroy() {
	  super.onDestroy(); 
      // Pairs with the registerReceiver call in onCreate.
      unregisterReceiver(broadcastReceiver);
    }
}
