/*
 * Shows a simulated incoming-call screen that vibrates, rings and posts an ongoing notification
 * until the user answers or declines. onCreate wires the buttons, starts vibration and the default
 * ringtone, posts the notification, lets the window show over the lock screen and registers a
 * receiver on Android2x.BROADCAST_URI. Broadcasts with the vibra extra silence the ring, and ones
 * with the call extra close the screen. Answering passes first_use on to AndroidHTCPickUp and
 * finishes; Decline and Back cancel the notification and finish.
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
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import xxi.wosp.R;

public class AndroidHTC extends Activity {

	private Button PickUp;
	private Button Decline;
	private ImageView sound,mic;
	private boolean sound_on,mic_on;
	private Vibrator vibrator;
    /**
     * Stays null if initSounds throws before the ringtone is obtained; each use of it sits in a
     * try block that ignores the resulting exception.
     */
    private Ringtone ringtone;
    
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.androidhtc);
		initButtons();
		initSounds();
		initNotification();
		unlockScreen();
		// Registered here and removed in onDestroy, so the screen reacts to broadcasts for its
		// whole lifetime.
		registerReceiver(broadcastReceiver, new IntentFilter(Android2x.BROADCAST_URI));
	}
	
	private void unlockScreen(){
		// Lets the window appear over the lock screen, turns the display on and keeps it on while
		// ringing.
		this.getWindow().addFlags(
			   WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | 
			   WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
			   WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
			   WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			AndroidHTC.this.receivedIntent(intent);
		}
	};
	
	/**
	 * Checks both extras independently: the call extra finishes the screen and the vibra extra
	 * stops vibration and ringtone; an intent carrying both does both.
	 */
	private void receivedIntent(Intent intent){
		try{
			boolean signal = intent.getBooleanExtra(Android2x.call, false);
			if(signal) finish();
			
			signal = intent.getBooleanExtra(Android2x.vibra, false);
			if(signal) {
				vibrator.cancel();
		        ringtone.stop();
				}
		}catch (Exception e) { }				
	}

	
	void initButtons(){
		
		
		TelephonyManager tMgr =(TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Shows the current network operator name in the label.
        String operator = tMgr.getNetworkOperatorName();
        TextView tv = (TextView) findViewById(R.id.labelOperator);
        tv.setText(operator);
		
		
		PickUp = (Button) findViewById(R.id.pickup);
		Decline = (Button) findViewById(R.id.decline);
		mic = (ImageView) findViewById(R.id.mic);
		sound = (ImageView) findViewById(R.id.sound);
		
		
		// The sound and mic toggles only swap their button images; they change no audio state.
		sound.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AndroidHTC.this.sound_on = !AndroidHTC.this.sound_on;
				if(sound_on){
					sound.setImageResource(R.drawable.htcbutton_szary_czysty_02b_08);
				}else {
					sound.setImageResource(R.drawable.htcbutton_szary_czysty_02a);
				}
				
			}
		});
		
		mic.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AndroidHTC.this.mic_on = !AndroidHTC.this.mic_on;
				if(mic_on){
					mic.setImageResource(R.drawable.htcbutton_szary_czysty_02b);
				}else {
					mic.setImageResource(R.drawable.htcbutton_szary_czysty_01b);
				}
				
			}
		});
		
		// Answering silences the ring, opens AndroidHTCPickUp with the same first_use value and
		// closes this screen; the notification stays posted.
		PickUp.setOnClickListener(new OnClickListener() {
			
			public void onClick(View arg0) {
				
				try{
				ringtone.stop();
				vibrator.cancel();
				}catch (Exception e) {}
				
				FlurryAgent.logEvent("Owsiak declined");
				
				Intent i = new Intent(getApplicationContext(), AndroidHTCPickUp.class);
				// The launching intent must carry extras; a missing first_use key counts as false.
				boolean firstuse = AndroidHTC.this.getIntent().getExtras().getBoolean("first_use",false);
				i.putExtra("first_use", firstuse);
				startActivity(i);
				finish();
				
			}
		});
		
		// Declining also cancels the ongoing notification, which the user cannot swipe away.
		Decline.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				try{
				vibrator.cancel();
		        ringtone.stop();
				}catch (Exception e) { }
				
				String ns = Context.NOTIFICATION_SERVICE;
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
				mNotificationManager.cancel(Android2x.NotificationID);
				finish();
			}
		});
	}
	
	/**
	 * Vibration follows the ringer vibrate setting: VIBRATE_SETTING_ON vibrates,
	 * VIBRATE_SETTING_ONLY_SILENT vibrates only when the ringer mode is vibrate, and any other
	 * value skips it. The default ringtone then plays, unless an earlier step throws, which the
	 * catch ignores.
	 */
	void initSounds(){
		
		try{
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		AudioManager managerAu;
		managerAu = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
	    int vibraval = managerAu.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
		int ringermode;
	    
	    // vibration pattern spells "SOS" in Morse code
	    switch(vibraval)
	    {
	    case AudioManager.VIBRATE_SETTING_ON:
	    	// vibrate(long[], int) reads the array as alternating off and on durations in
	    	// milliseconds; the leading 0 is the off delay, so vibration begins at once.
	    	long pattern[] = new long[19];
	        pattern[0] = 0;
	        pattern[1] = 200;
	        pattern[2] = 200;
	        pattern[3] = 200;
	        pattern[4] = 200;
	        pattern[5] = 200;
	        pattern[6] = 500;
	        pattern[7] = 500;
	        pattern[8] = 200;
	        pattern[9] = 500;
	        pattern[10] = 200;
	        pattern[11] = 500;
	        pattern[12] = 500;
	        pattern[13] = 200;
	        pattern[14] = 200;
	        pattern[15] = 200;
	        pattern[16] = 200;
	        pattern[17] = 200;
	        pattern[18] = 1000;
	        
	        // A repeat index of -1 plays the pattern a single time.
	        vibrator.vibrate(pattern, -1);
	    	
	        break;
	    case AudioManager.VIBRATE_SETTING_ONLY_SILENT:
	    	ringermode = managerAu.getRingerMode();
	    	if ( ringermode == AudioManager.RINGER_MODE_VIBRATE) {
		    	long pattern1[] = new long[19];
		        pattern1[0] = 0;
		        pattern1[1] = 200;
		        pattern1[2] = 200;
		        pattern1[3] = 200;
		        pattern1[4] = 200;
		        pattern1[5] = 200;
		        pattern1[6] = 500;
		        pattern1[7] = 500;
		        pattern1[8] = 200;
		        pattern1[9] = 500;
		        pattern1[10] = 200;
		        pattern1[11] = 500;
		        pattern1[12] = 500;
		        pattern1[13] = 200;
		        pattern1[14] = 200;
		        pattern1[15] = 200;
		        pattern1[16] = 200;
		        pattern1[17] = 200;
		        pattern1[18] = 1000;
		        
		        vibrator.vibrate(pattern1, -1);
	    	
	    	}
	    	break;
	    }
		
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
        ringtone.play();
        
      
		
	        
		}catch (Exception e) { } 
        
		}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	  return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * Ringing stops whenever the screen leaves the foreground and restarts on return; onResume
	 * also runs right after onCreate.
	 */
	public void onPause(){
		super.onPause();
		try{
        ringtone.stop();
		}catch (Exception e) { }
	}
	
	public void onResume(){
		super.onResume();
		try{
        ringtone.play();
		}catch (Exception e) { }

	}
	
	@Override
	public void onBackPressed(){
	  // Back cancels the notification and finishes; onPause stops the ringtone as the screen goes
	  // away.
	  String ns = Context.NOTIFICATION_SERVICE;
	  NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
	  mNotificationManager.cancel(Android2x.NotificationID);
	  finish();
	}

	
	/**
	 * Posts an ongoing notification under Android2x.NotificationID; tapping it opens
	 * AndroidHTCPickUp with first_use and the Notify extra, reusing an existing top instance
	 * through CLEAR_TOP and SINGLE_TOP.
	 */
	void initNotification(){

		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		int icon = android.R.drawable.ic_menu_call;
		CharSequence tickerText = getResources().getString(R.string.Jerzy);
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText,when);
		// FLAG_ONLY_ALERT_ONCE keeps later posts under the same ID from alerting again.
		notification.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_ONLY_ALERT_ONCE;
		
		Context context = getApplicationContext();
		CharSequence contentTitle = getResources().getString(R.string.Jerzy);
		CharSequence contentText = getResources().getString(R.string.Polaczenie);
		Intent notificationIntent = new Intent(this, AndroidHTCPickUp.class);
		boolean firstuse = AndroidHTC.this.getIntent().getExtras().getBoolean("first_use",false);
		notificationIntent.putExtra("first_use", firstuse);
		notificationIntent.putExtra(Android2x.Notify,true);
		notificationIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		// An existing matching PendingIntent is reused; FLAG_UPDATE_CURRENT gives it this call's extras.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		notification.setLatestEventInfo(context, contentTitle, contentText,contentIntent);
		mNotificationManager.notify(Android2x.NotificationID, notification);
		
	}

	@Override
	protected void onStart() {
		// The analytics session opens here and closes in onStop.
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
		super.onStart();
	}
 
	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Pairs with registerReceiver in onCreate; without it the receiver would outlive the
		// screen.
		unregisterReceiver(broadcastReceiver);

	}
}
