/*
 * Shows an in-call screen that plays a raw audio clip through the voice-call stream, counts
 * elapsed time in a label, and lets the user switch to speaker, mute, or hang up. onCreate wires
 * the views, starts a 50 ms timer that redraws the clock, starts the player, and checks for a
 * proximity sensor. The player, the open clip descriptor, the solo stream and the flags sound_on,
 * mic_on and blockscreen are shared by the handlers. The screen closes when the clip ends, when
 * hang-up is pressed during playback, or on back.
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
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import xxi.wosp.R;

public class AndroidSonyPickUp extends Activity implements SensorEventListener
{
	/**
	 * sound_on true means speaker mode, with the clip on the music stream instead of the
	 * voice-call stream; doSensor does nothing in this mode.
	 */
	boolean sound_on = false;
	/**
	 * mic_on true means the active stream's volume is held at zero.
	 */
	boolean mic_on = false;

	private AssetFileDescriptor afd;
	private LinearLayout zakonczpolaczenie;
	private TextView labelcount,wycisz_text,glosny_text;
	private ImageView glosnik,wycisz,glosnik_podkr,wycisz_podkr;
	/**
	 * current_stream is the stream set solo, which the speaker toggle and onDestroy must unsolo.
	 */
	private int current_stream,sec,min;
	private MediaPlayer mp;
	private static Timer timecounter;
	/**
	 * TimeCounter counts 50 ms ticks since the screen opened; it is reset to 0 when the clip ends.
	 */
	private int TimeCounter;
	private String minS, secS, curtime;

	private SensorManager mSensorManager;
	private Sensor mProximity;
	/**
	 * blockscreen is true while the proximity sensor reports near; while it is set, every button
	 * and back press is ignored.
	 */
	boolean blockscreen;
	/**
	 * sens records whether the device has a proximity sensor and guards every sensor manager call.
	 */
	boolean sens;
	
	public void onCreate(Bundle savedInstanceCosTam) 
	{
		super.onCreate(savedInstanceCosTam);
		
		setContentView(R.layout.androidxperia_pickup);
		
		initButtons();
		initTimeCount();
		initCall();
		initSensor();

		HashMap<String, String> articleParams = new HashMap<String, String>();
		articleParams.put("Version", "AndroidXperia");
		FlurryAgent.logEvent("Owsiak answered", articleParams);
	}
	
	/**
	 * Timer.schedule with a period uses fixed-delay runs starting at once; each run posts
	 * AddNumber to the UI thread, because views may only be touched there.
	 */
	private void initTimeCount()
	{
		timecounter=new Timer();
		timecounter.schedule
		(
			new TimerTask()
			{
				@Override
				public void run()
				{
					runOnUiThread(new Runnable()
					{
						
						@Override
						public void run()
						{
							
							AddNumber();

						}
						
					});
				}			
			},0,50
		);			
	}
	/**
	 * Turns the tick count into mm:ss; for example, TimeCounter 1250 gives 62 seconds, so min 1
	 * and sec 2, shown as "01:02". The post-increment means the first tick shows 00:00, and past
	 * 99 minutes the minutes take three digits.
	 */
	public void AddNumber()
	{
		runOnUiThread(new Runnable()
		{			
			@Override
			public void run()
			{
				// the timer ticks every 50 ms, so 20 ticks make one second
				sec=TimeCounter++/20;
				min=sec/60;
				sec=sec%60;									
				
				if(min<10)
				{
					minS="0"+min;
				}
				else
				{
					minS=""+min;
				}
				
				if(sec<10)
				{
					secS="0"+sec;
				}
				else
				{
					secS=""+sec;
				}
				curtime=minS+":"+secS;
				labelcount.setText(curtime);
			
			}
		});
		
	}
	
	/**
	 * The stream type can only be set before prepare, so the player is stopped, reset, fed the
	 * same descriptor again, prepared on the new stream and sought to the saved position, letting
	 * playback resume where it was. Any exception is swallowed.
	 */
	public void glosny_obsluga()
	{
		try
		{
        	sound_on=!sound_on;
        	int pos = mp.getCurrentPosition();
        	
        	mp.stop();
    		mp.reset();
    		
			AudioManager amanager=(AudioManager)getBaseContext().getSystemService(Context.AUDIO_SERVICE);
        	
			mp.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
	        
			// The old stream is unsoloed before the new one is soloed, so only one stream is solo
			// at a time.
			amanager.setStreamSolo(current_stream, false);
	        if(sound_on)
	        {
	        	current_stream=AudioManager.STREAM_MUSIC;
	        	glosnik_podkr.setImageResource(R.drawable.sony_jajko2);
	        	int maxVolume = amanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	        	// Moving to speaker while muted sets the music volume to 0, so the mute carries
	        	// over to the new stream.
	        	amanager.setStreamVolume(AudioManager.STREAM_MUSIC, mic_on ? 0 : maxVolume, 0);	        	
	        	
	        	mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
	        }
	        else
	        {
	        	current_stream=AudioManager.STREAM_VOICE_CALL;
	        	glosnik_podkr.setImageResource(R.drawable.sony_jajko);
	        	mp.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
	        }
	        amanager.setStreamSolo(current_stream, true);
			mp.prepare();

			mp.seekTo(pos);
			mp.start();
		}
		catch (Exception ignored)
		{
		}		
	}
	/**
	 * Mute changes only the volume of the stream sound_on selects: 0 when muted, the stream's
	 * maximum when unmuted. The player itself is left alone.
	 */
	public void wycisz_obsluga()
	{
	
    	mic_on=!mic_on;
    	
	    AudioManager amanager=(AudioManager)getBaseContext().getSystemService(Context.AUDIO_SERVICE);
	    int stream;
	    if(sound_on) 
	    {
	    	stream=AudioManager.STREAM_MUSIC;
	    }
	    else
	    {
	    	stream=AudioManager.STREAM_VOICE_CALL;
	    }    	
	    int maxVolume;
	    if(mic_on)
	    {
	    	amanager.setStreamVolume(stream, 0, 0);
	    	wycisz_podkr.setImageResource(R.drawable.sony_jajko2);
	    }
    	else
    	{
    		maxVolume = amanager.getStreamMaxVolume(stream);
    		amanager.setStreamVolume(stream, maxVolume, 0);
	    	wycisz_podkr.setImageResource(R.drawable.sony_jajko);
    	}
	
	}
	
	/**
	 * Speaker and mute each have two clickable views, an icon and a label, that call the same
	 * handler. Hang-up acts only while the clip is playing.
	 */
	public void initButtons()
	{
		labelcount=(TextView) findViewById(R.id.ringring);
		zakonczpolaczenie=(LinearLayout) findViewById(R.id.zakoncz_polaczenie);
		glosnik=(ImageView) findViewById(R.id.glosnik);
		wycisz=(ImageView) findViewById(R.id.wycisz);
		glosnik_podkr=(ImageView) findViewById(R.id.glosnik_pod);
		wycisz_podkr=(ImageView) findViewById(R.id.wycisz_pod);		
		glosny_text=(TextView) findViewById(R.id.glosnik_text);
		wycisz_text=(TextView) findViewById(R.id.wycisz_text);
		
		glosny_text.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0)
			{
				if(!blockscreen)
					glosny_obsluga();
				
			}
		});
		wycisz_text.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0)
			{
				if(!blockscreen)
					wycisz_obsluga();
				
			}
		});
	
		
		glosnik.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{			
				if(!blockscreen)
					glosny_obsluga();	
			}
		});
		wycisz.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if(!blockscreen)
					wycisz_obsluga();

			}
		});
		zakonczpolaczenie.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) {
				if(mp.isPlaying()&&!blockscreen)
				{	
					mp.stop();
					finish();
				}
				
			}
		});
		
	}
	
	/**
	 * The voice-call stream is soloed before playback starts. The first_use extra picks which clip
	 * plays. afd stays open in a field because the speaker toggle reads it again; onDestroy closes
	 * it.
	 */
	public void initCall()
	{
		AudioManager amanager=(AudioManager)getBaseContext().getSystemService(Context.AUDIO_SERVICE);
		amanager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, true);
		current_stream=AudioManager.STREAM_VOICE_CALL;
		
		mp=new MediaPlayer();
		boolean firstuse=getIntent().getExtras().getBoolean("first_use", false);
		if(firstuse)
		{
			afd = getBaseContext().getResources().openRawResourceFd(R.raw.owsiak2);
		}
		else
		{
			afd = getBaseContext().getResources().openRawResourceFd(R.raw.drugiraz);
		}
        try
        {           
        	mp.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
        	mp.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			mp.prepare();
	        mp.start();
	        // On completion the player is released and the timer cancelled before finishing; the
	        // second release in onDestroy sits inside a try.
	        mp.setOnCompletionListener(new OnCompletionListener() 
	        {
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					try
					{
						mp.release();
						timecounter.cancel();
					}
					catch (Exception ignored)
					{						
					}
					TimeCounter=0;
					finish();								
				}
			});
        }
        catch (Exception ignored)
        {
        
        }
	}
	   
	/**
	 * The timer is stopped first so no tick touches the label afterwards. The notification is then
	 * cancelled and a broadcast with the call extra set to true is sent on
	 * Android2x.BROADCAST_URI.
	 */
	@Override
	public void onDestroy() 
	{        
		 try
	    	{
	    		timecounter.cancel();
	    		timecounter.purge();
	    		timecounter=null;
	    	}
	    	catch (Exception ignored)
	    	{
	
	    	}	
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		mNotificationManager.cancel(Android2x.NotificationID);

        Intent in = new Intent(Android2x.BROADCAST_URI);
        in.putExtra(Android2x.call, true);
        sendBroadcast(in);
		
		super.onDestroy();
		
		AudioManager amanager=(AudioManager)getBaseContext().getSystemService(Context.AUDIO_SERVICE);
		amanager.setStreamSolo(current_stream, false);
		// The player and the clip's descriptor go with the screen, however it was left.
		try
		{
			mp.release();
			afd.close();
		}
		catch (Exception ignored)
		{
		}

	}
	
	/**
	 * Back is ignored while the screen is blocked; otherwise it clears the notification and stops
	 * the clip before closing.
	 */
	@Override
	public void onBackPressed() {
		
		if(!blockscreen)
		{
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
			mNotificationManager.cancel(Android2x.NotificationID);
			mp.stop();
		    finish();
		}
	}
	
	
	  void initSensor() {
	    	sens=getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY);
	    	if(sens)
	    	{
	    		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
	    		mProximity =  mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
	    	}
	    	
		}
	    
	    /**
	     * Works only in earpiece mode. A reading of 0 counts as near and any other value as far.
	     * Near sets blockscreen and dims the screen to 0.1; far restores the system brightness.
	     * Both keep the screen on, and a repeated reading in the same state changes nothing.
	     */
	    void doSensor(float dist)
		{
			if(!sound_on)
			{
				if((dist==0)&&!blockscreen)
				{
					Log.d("DIST", ""+dist);
					blockscreen=true;
				    WindowManager.LayoutParams params = this.getWindow().getAttributes();
				    params.flags |= LayoutParams.FLAG_KEEP_SCREEN_ON;
				    params.screenBrightness = 0.1f;
				    this.getWindow().setAttributes(params);
					
				}
				else if(blockscreen && dist!=0)
				{
					blockscreen=false;

				    WindowManager.LayoutParams params = this.getWindow().getAttributes();
				    params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
				    params.flags |= LayoutParams.FLAG_KEEP_SCREEN_ON;
				    this.getWindow().setAttributes(params);
				}
			}
		}
	    @Override
		public final void onAccuracyChanged(Sensor sensor, int accuracy) {}
	    
		@Override
		  public final void onSensorChanged(SensorEvent event) {
			if(sens)
			{
		    // For a proximity sensor, the first value is the distance.
		    float dist = event.values[0];
	    	doSensor(dist);
			}
		  }
		
		/**
		 * Registering in onResume and unregistering in onPause means readings arrive only while
		 * the screen is in the foreground.
		 */
		protected void onResume() {
			super.onResume();
			if(sens)
			{
				mSensorManager.registerListener(this,mProximity,SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
		
		protected void onPause() {
			super.onPause();
			if(sens)
			{
				mSensorManager.unregisterListener(this);
			}
		}
		
		@Override
		protected void onStart() {
			// The analytics session is opened in onStart and closed in onStop.
			FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
			super.onStart();
		}
		
		@Override
		protected void onStop() {
			FlurryAgent.onEndSession(this);
			super.onStop();
		}
}
