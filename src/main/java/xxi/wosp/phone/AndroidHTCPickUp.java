/*
 * Shows the screen of an answered call: one of two raw audio clips, picked by the first_use extra,
 * plays through a MediaPlayer while a Timer updates an mm:ss label, and the screen closes when the
 * clip ends. The buttons decline the call, switch playback between the voice-call stream and the
 * music stream at full volume, or toggle the mic icon. The proximity sensor dims the screen and
 * blocks input while near, but only when the speaker is off. On create it broadcasts the vibra
 * extra so the ringing screen goes quiet. On destroy it cancels the shared notification and
 * broadcasts the call extra.
 */
package xxi.wosp.phone;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import xxi.wosp.R;

public class AndroidHTCPickUp extends Activity implements SensorEventListener {
	//Call time
	private static Timer timecounter;
	/**
	 * Timer ticks since the screen opened; each tick is 50 ms, so 20 ticks make one second. It is
	 * reset to zero when the clip ends.
	 */
	private int TimeCounter=0;
	
	//Views
	private TextView labelcount;
	private Button decline;
	
	// Call stuff
	private MediaPlayer mp;
	private AssetFileDescriptor afd;
	//Big buttons
	private boolean mic_on;
	private ImageView mic;
	private ImageView sound;
	private boolean sound_on;
	
	private Sensor mProximity;
	private SensorManager mSensorManager;
	boolean sens;
	/**
	 * True while the proximity sensor reports the phone as near; the button handlers and the back
	 * key return early while it is set.
	 */
	boolean blockscreen;
	
	// Streams
	int current_stream;
	
	private int min;
	private int sec;
	private String secS;
	private String minS;
	private String curtime;
	
	
	@Override
	  public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.androidhtcpickup);
		decline=(Button) findViewById(R.id.decline);	
		labelcount = (TextView)findViewById(R.id.labelIncomming);
		TimeCounter=0;
		// The player and clip descriptor are created before the buttons, whose handlers use mp and
		// afd.
		initCall();
		initButtons();	
		initTimeCount();
		initSensor();
		// The ringing screen listens on this action and stops its vibration and ringtone when the
		// vibra extra is true.
		Intent broadcastIntent = new Intent(Android2x.BROADCAST_URI);
		broadcastIntent.putExtra(Android2x.vibra, true);
		sendBroadcast(broadcastIntent);
		Map<String, String> flurryEvent = new HashMap<String, String>();
		  flurryEvent.put("Version", "AndroidHTC");
		
		  FlurryAgent.logEvent("Owsiak answered", flurryEvent);
	}
	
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


	private void initTimeCount()
	{
		// Held in a static field so the clip's completion listener and onDestroy can cancel it.
		timecounter=new Timer();
		// Runs at once and then every 50 ms on the Timer's own thread, so the update is posted to
		// the UI thread before the label is touched.
		timecounter.schedule(new TimerTask(){
  			
  			public void run(){
  				AndroidHTCPickUp.this.runOnUiThread(new Runnable(){
  					public void run()
  					{
  						AddNumber();
  					}
  				});
  			}
  		}, 0,50);
	}
	
	public void AddNumber(){  
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
            	// TimeCounter is read before the increment. At 1450 ticks sec is 72, min becomes 1
            	// and sec 12, so the label reads 01:12; minutes are not capped, so 100 minutes
            	// shows 100:00.
            	sec = TimeCounter++/20;
            	min = sec/60;
            	sec = sec%60;
            	if (min<10)
            		minS="0"+min;
            	else
            		minS=""+min;
            	if (sec<10)
            		secS="0"+sec;
            	else
            		secS=""+sec;
            	curtime=minS+":"+secS;
            	labelcount.setText(curtime);
            	
			}
		});
	}
	
	
	public void initButtons(){
		//Jaki operator
		TelephonyManager tm = (TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		String operator = tm.getNetworkOperatorName();
		TextView tv = (TextView)findViewById(R.id.labelOperator);
		tv.setText(operator);
		decline.setOnClickListener(new View.OnClickListener(){
			@Override
	  		public void onClick(View v){
				// Does nothing while the screen is blocked; otherwise it stops playback and closes
				// the screen, which runs onDestroy.
				if (blockscreen) return;
				if (mp.isPlaying()) 
				{
					mp.stop();
				}
				finish();
			}
		});
		mic=(ImageView) findViewById(R.id.mic);
		sound=(ImageView) findViewById(R.id.sound);
		sound.setOnClickListener(new View.OnClickListener(){
			@Override
	  		public void onClick(View v){
				if (blockscreen) return;
				try {					
					// A stopped MediaPlayer must be reset, given its data source again and
					// prepared before it can play. The position is saved first, so after the
					// stream switch playback resumes where it left off.
					final int pos=mp.getCurrentPosition();
					mp.stop();
					mp.reset();
					AudioManager amanager= (AudioManager)getBaseContext().getSystemService(Context.AUDIO_SERVICE);
					mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					sound_on=!sound_on;
					// The solo is lifted from the old stream before current_stream changes, then
					// set again on the new stream.
					amanager.setStreamSolo(current_stream, false);	
					if(sound_on)
					{	// Pelna moc
						// In speaker mode the music stream is set to full volume; while sound_on
						// is set, doSensor ignores the proximity sensor.
						int maxVolume = amanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
						amanager.setStreamVolume(AudioManager.STREAM_MUSIC,maxVolume, 0);
						mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
						sound.setImageResource(R.drawable.htcbutton_szary_czysty_02b_08);
						current_stream=AudioManager.STREAM_MUSIC;
					}
					else
					{
						mp.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
						sound.setImageResource(R.drawable.htcbutton_szary_czysty_02a);
						current_stream=AudioManager.STREAM_VOICE_CALL;
					}
					amanager.setStreamSolo(current_stream, true);	
					mp.prepare();
					mp.seekTo(pos);
					mp.start();		
				} catch (Exception e) {
					}
	  		}
		});
		mic.setOnClickListener(new View.OnClickListener(){
			@Override
	  		public void onClick(View v){
				if (blockscreen) return;
				// Flips mic_on and shows the icon that matches the new state.
				mic_on=!mic_on;
				if (mic_on)
				{
					mic.setImageResource(R.drawable.htcbutton_szary_czysty_02b);
				}
				else
				{
					mic.setImageResource(R.drawable.htcbutton_szary_czysty_01b);
				}
	  		}
		});
	}
	
	
	public void initCall()
	{	
		mp=new MediaPlayer();
		// Starts on the voice-call stream and makes it solo, so other streams are muted while the
		// clip plays.
		current_stream=AudioManager.STREAM_VOICE_CALL;
		AudioManager amanager= (AudioManager)getBaseContext().getSystemService(Context.AUDIO_SERVICE);
		amanager.setStreamSolo(current_stream, true);
		Bundle xtras = AndroidHTCPickUp.this.getIntent().getExtras();
        // first_use chooses between the two raw clips, and a missing extra counts as false.
        // getExtras is not null-checked, so the launching intent must carry extras.
        boolean firstuse = xtras.getBoolean("first_use",false);
        if (firstuse) afd = getBaseContext().getResources().openRawResourceFd(R.raw.owsiak2);
        else afd = getBaseContext().getResources().openRawResourceFd(R.raw.drugiraz);
		try {
			    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			    mp.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
				mp.prepare();
				mp.start();	
				// When the clip ends, the player is released and the timer is cancelled before the
				// screen closes.
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						try
						{
							mp.release();
							timecounter.cancel();
						}
						catch (Exception e) {
						}
						//Resetting timer
						TimeCounter=0;
						finish();
						}
				});
		} catch (Exception e) {
			
		}		  
		
	}
	
	@Override
	  public void onDestroy() {
		try
		{
		// Cancelling stops any further label updates, and purge drops the cancelled task from the
		// timer's queue.
		timecounter.cancel();
		timecounter.purge();
		timecounter=null;
		}
		catch(Exception e1)
		{
		
		}
	    String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns); 
		mNotificationManager.cancel(Android2x.NotificationID);
		Intent broadcastIntent = new Intent(Android2x.BROADCAST_URI);
		// The ringing screen finishes when it receives the call extra, if it is still open.
		broadcastIntent.putExtra(Android2x.call, true);
		sendBroadcast(broadcastIntent);
	    super.onDestroy(); 
	    AudioManager amanager= (AudioManager)getBaseContext().getSystemService(Context.AUDIO_SERVICE);
		// Lifts the solo from whichever stream the speaker toggle left active.
		amanager.setStreamSolo(current_stream, false);
		// The player and the clip's descriptor go with the screen, however it was left.
		try
		{
			mp.release();
			afd.close();
		}
		catch(Exception e)
		{
		}
	 }
	
	@Override
	public void onBackPressed(){
		// Ignored while blocked; otherwise it cancels the shared notification, stops playback and
		// closes the screen.
		if (blockscreen) return;
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns); 
		mNotificationManager.cancel(Android2x.NotificationID);
		mp.stop();
		finish();
	}
			
	void initSensor()
	{
		// The sensor is used only when the device reports the feature. sens guards every later
		// sensor call, so mSensorManager stays null otherwise.
		sens=getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY);
		if (sens)
		{
			mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	        mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		}
	}
	
	void doSensor(float dist)
	{		
		// Applies only in earpiece mode. A reading of exactly 0.0 counts as near: input is blocked
		// and brightness set to 0.1. Any other reading restores the user's brightness. Each branch
		// acts only on a change of state, so repeated readings do nothing.
		if (!sound_on)
		{
			if (dist==0.0 && blockscreen==false)
			{
				Log.d("DIST", dist+"");
				blockscreen=true;
			    WindowManager.LayoutParams lp = getWindow().getAttributes();
			    
			    lp.flags|=WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
			    lp.screenBrightness=.1f;
				getWindow().setAttributes(lp);	
			}
			else if (blockscreen==true && dist!=0.0)
			{
				blockscreen=false;
				
				WindowManager.LayoutParams lp = getWindow().getAttributes();
			    lp.screenBrightness=WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
			    lp.flags|=WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
				getWindow().setAttributes(lp);
			}
		}
			
	}
	
	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public final void onSensorChanged(SensorEvent event) {
			if (sens)
			{	
				// For a proximity sensor, values[0] holds the distance.
				float distance = event.values[0];
				doSensor(distance);
			}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (sens)
		{
			// Registered in onResume and removed in onPause, so readings arrive only while the
			// screen is in front.
			mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		if (sens)
		{
			mSensorManager.unregisterListener(this);
		}
	}
		
}
