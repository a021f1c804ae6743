/*
 * Runs the in-call screen after a call is answered. It plays one of two bundled audio clips on the
 * voice-call stream, counts elapsed time in a mm:ss label, and offers mute, speaker, hold and end
 * buttons. onCreate loads and starts the clip, wires the buttons and starts the timer, then
 * broadcasts on Android2x.BROADCAST_URI so a ringing screen stops vibrating. A broadcast with the
 * call extra goes out once playback is prepared and again in onDestroy. While the proximity sensor
 * reports the phone as near, blockscreen makes Back and the button handlers do nothing. The static
 * timer and tick count are reset on completion, on End and in onDestroy.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import xxi.wosp.R;

public class Android2xPickUp extends Activity implements SensorEventListener {
	private RelativeLayout mute_rel, speaker_rel, bluetooth_rel, add_call, end_call, dialpad;
	private ImageView hold, bluetooth, mute, speaker;
	/**
	 * True while the proximity sensor reports near and the speaker is off; while set, Back and the
	 * button handlers ignore input.
	 */
	boolean blockscreen;
	/**
	 * Whether the device has a proximity sensor; every use of mSensorManager is guarded by it,
	 * since that field is only assigned when this is true.
	 */
	boolean sens;
	private boolean speaker_on, mute_on, bluetooth_on;
	private MediaPlayer mp;
	private SensorManager mSensorManager;
	private Sensor mProximity;
	/**
	 * Descriptor of the chosen clip, kept open so the speaker toggle can reload the player from
	 * it; it is closed in onDestroy.
	 */
	private AssetFileDescriptor afd;
	private TextView time;
	/**
	 * Static, so one Timer and one tick count are shared across instances of this screen; each
	 * tick is 50 ms.
	 */
	private static Timer timecounter;
	private static int TimeCounter = 0;
	/**
	 * The stream currently soloed in AudioManager; it must stay in step so the solo can be undone
	 * on toggle and in onDestroy.
	 */
	private int sec, min, current_stream;
	private String secS, minS, curtime;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       setContentView(R.layout.android2pickup);
       
       time = (TextView)findViewById(R.id.timecount);
       initCall();
       initButtons();
       initTimeCount();
       
       // Tells a ringing screen listening on this action to cancel its vibration and ringtone.
       Intent i = new Intent(Android2x.BROADCAST_URI);
       i.putExtra(Android2x.vibra, true);
       sendBroadcast(i);
       
       initSensor();
       //Flurry stats
       Map<String, String> params = new HashMap<String, String>(); 
		params.put("Version", "Android2x");

		FlurryAgent.logEvent("Owsiak answered", params);
    }
    
	@Override
	protected void onStart(){
    	// The analytics session opened here is closed in onStop.
    	FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
    	super.onStart();
    }
	
	@Override
	protected void onStop(){
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
    
    private void initTimeCount(){
    	// Ticks every 50 ms starting now; each tick hops to the UI thread and calls AddNumber, so
    	// the label only changes on the UI thread.
    	timecounter = new Timer();
    	timecounter.schedule(new TimerTask() {

    		public void run() {
    			runOnUiThread(new Runnable(){

    				public void run() {
    					AddNumber();
    				}    


    			});   

    		}

    	}, 0, 50);
    }
    
    /**
     * Advances the tick count and shows elapsed time. Twenty 50 ms ticks make a second, and the
     * value before the increment is used: TimeCounter 1250 gives sec 62, then min 1 and sec 2, so
     * the label reads 01:02.
     */
    public void AddNumber(){
    	runOnUiThread(new Runnable() {
			public void run() {		
			    sec=(TimeCounter++)/20;
				min=sec/60;			
				sec=sec%60;
				
				if(min<10){
					minS = "0"+min;
				}else{
					minS = ""+min;
				}										
				if(sec<10){
					secS = "0"+sec;
				}else{
					secS = ""+sec;
				}				
				curtime = minS+":"+secS;
				time.setText(curtime);				
			}
		});	
	}
    
    @Override
	public void onBackPressed() { 
    	// Back does nothing while the screen is blocked; otherwise the call notification is
    	// removed and playback stopped before closing.
    	if(!blockscreen){
    		NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    		mNotificationManager.cancel(Android2x.NotificationID );
    		mp.stop();
    		finish();
    	}
    }
    
    /**
     * Creates the player, solos the voice-call stream and picks the clip from the launching
     * intent's first_use extra (false when absent); the intent must carry an extras bundle, as
     * getExtras() is dereferenced directly.
     */
    public void initCall(){
    	mp = new MediaPlayer();	
    	
    	AudioManager amanager = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
    	amanager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, true);
    	current_stream = AudioManager.STREAM_VOICE_CALL;
    	
    	boolean first = getIntent().getExtras().getBoolean("first_use", false);
    	
    	if(first){
    		afd = getBaseContext().getResources().openRawResourceFd(R.raw.owsiak2);
    	}else{
    		afd = getBaseContext().getResources().openRawResourceFd(R.raw.drugiraz);
    	}
    	
    	try {
    		
	    	// The catch below swallows any failure from these steps, and the screen stays open
	    	// with the timer running.
	    	mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
	    	mp.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
	    	mp.prepare();
	    	
	    	// Broadcast with the call extra before playback starts; a listening ringing screen
	    	// finishes on it.
	    	Intent i = new Intent(Android2x.BROADCAST_URI);
	    	i.putExtra(Android2x.call, true);
	    	sendBroadcast(i);
	    	mp.start();
	    	// When the clip ends, the call ends by itself: the player is released, the shared
	    	// timer cancelled, the screen closed and the count reset, so the next call starts at
	    	// 00:00.
	    	mp.setOnCompletionListener(new OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					try{
						mp.release();
						timecounter.cancel();
					}catch(Exception e){
						//ignored
					}
					finish();
					TimeCounter=0;
				}
			});
    	} catch (Exception e) {
    	}
    }
    
    public void initButtons(){
    	
    	mute_rel = (RelativeLayout)findViewById(R.id.tog2);
    	bluetooth_rel= (RelativeLayout)findViewById(R.id.tog1);
    	speaker_rel = (RelativeLayout)findViewById(R.id.tog3);
    	
    	mute = (ImageView)findViewById(R.id.img2);
    	bluetooth = (ImageView)findViewById(R.id.img1);
    	speaker = (ImageView)findViewById(R.id.img3);
    	
    	add_call = (RelativeLayout)findViewById(R.id.butt1);
    	end_call = (RelativeLayout)findViewById(R.id.butt2);
    	dialpad = (RelativeLayout)findViewById(R.id.butt3);    	
    	
    	hold = (ImageView)findViewById(R.id.hold);
    	
    	mute_rel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(!blockscreen){
					mute_on=!mute_on;		
					AudioManager amanager = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);				
					
					// The speaker toggle switches between these two streams. Unmute restores the
					// stream's maximum volume, not its earlier level.
					int stream = AudioManager.STREAM_VOICE_CALL;					
					if(speaker_on){
						stream = AudioManager.STREAM_MUSIC;
					}else{
						stream = AudioManager.STREAM_VOICE_CALL;
					}
					
					// mute_on was just flipped, so false here means the user unmuted.
					if(!mute_on){
						mute.setImageResource(R.drawable.sams_jajko_02);
						int maxVolume = amanager.getStreamMaxVolume(stream);
						amanager.setStreamVolume(stream, maxVolume, 0);						
					}else{													
			    		mute.setImageResource(R.drawable.sams_jajko_a);
			    		amanager.setStreamVolume(stream, 0, 0);
					}
				}
			}
		});
    	
    	bluetooth_rel.setOnClickListener(new OnClickListener() {    		
			public void onClick(View v) {
				if(!blockscreen){
					bluetooth_on=!bluetooth_on;
		    		// Only the icon changes; no audio routing is touched.
		    		if(!bluetooth_on){
		    			bluetooth.setImageResource(R.drawable.sams_jajko_02);
		    		}else{
		    			bluetooth.setImageResource(R.drawable.sams_jajko_a);
		    		}
				}
			}
		});
    	
    	speaker_rel.setOnClickListener(new OnClickListener() {    		
			public void onClick(View v) {
				// The stream type must be set before prepare, so switching streams stops, resets
				// and reloads the player from the same descriptor. It then resumes at the position
				// saved first, unless the call is on hold.
				try {
					if(!blockscreen){
						speaker_on=!speaker_on;
						// Position and play state are read before stop, because stop ends
						// playback.
						int pos=mp.getCurrentPosition();
						boolean playing=mp.isPlaying();
						mp.stop();
						AudioManager amanager = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);							
						mp.reset();
						mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());						
						// The old stream is unsoloed before current_stream changes and the new one
						// is soloed after, so current_stream always names the soloed stream.
						amanager.setStreamSolo(current_stream, false);
						
			    		if(!speaker_on){		
			    			speaker.setImageResource(R.drawable.sams_jajko_02);
			    			mp.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			    			current_stream = AudioManager.STREAM_VOICE_CALL;	    			
			    		}else{		    			
			    			speaker.setImageResource(R.drawable.sams_jajko_a);
			    			current_stream = AudioManager.STREAM_MUSIC;
			    			int maxVolume = amanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
							// Switching to speaker carries the mute state over: volume 0 if muted,
							// otherwise the music stream's maximum. Switching back leaves the
							// voice-call volume untouched.
							amanager.setStreamVolume(AudioManager.STREAM_MUSIC, mute_on ? 0 : maxVolume, 0);
			    			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);			    			
			    		}
			    		amanager.setStreamSolo(current_stream, true);
			    		mp.prepare();
			    		mp.seekTo(pos);
			    		if(playing)
			    			mp.start();
					}
		    	} catch (Exception e) {
		    		//ignored
		    	}
			}
		});
    	    	
    	add_call.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {				
			}
		});
    	
    	end_call.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				if(!blockscreen){
					// Stopped only if playing, since the player may be paused on hold.
					if(mp.isPlaying()){
						mp.stop();
					}					
					// The timer and count are cleared here because stopping the player does not
					// fire the completion listener.
					timecounter.cancel();
					timecounter.purge();
					TimeCounter=0;					
					finish();
				}
			}
		});
    	
    	dialpad.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
			}
		});
    		
    	hold.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {		
				if(!blockscreen){
					
					// Hold pauses playback and cancels the timer. Resuming needs a new Timer,
					// because a cancelled java.util.Timer cannot be scheduled again. The tick
					// count is kept, so the time picks up where it stopped.
					if(mp.isPlaying()){
						timecounter.cancel();
						timecounter.purge();
						mp.pause();
					}else{
						timecounter = new Timer();
				    	timecounter.schedule(new TimerTask() {

				    		public void run() {
				    			runOnUiThread(new Runnable(){

				    				public void run() {
				    					AddNumber();
				    				}    


				    			});   

				    		}

				    	}, 0, 50);
						mp.start();
					}
				}
			}
		});
    }
    
    @Override
    public void onDestroy() {
    	// The try keeps a failure in the timer cleanup from skipping the steps below.
    	try {
    		timecounter.cancel();
    		timecounter.purge();
    		timecounter=null;
    		TimeCounter=0;
		} catch (Exception e) {
		}
		
        NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(Android2x.NotificationID );
		
		// Repeats the call broadcast so a ringing screen that is still listening closes too.
		Intent i = new Intent(Android2x.BROADCAST_URI);
    	i.putExtra(Android2x.call, true);
    	sendBroadcast(i);
    	
    	super.onDestroy();
    	
    	AudioManager amanager = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
    	// Unsolos whichever stream the speaker toggle left soloed.
    	amanager.setStreamSolo(current_stream, false);
    	// The player and the clip's descriptor go with the screen, however it was left.
    	try {
    		mp.release();
    		afd.close();
    	} catch (Exception e) {
    	}
    }

    
    /**
     * Looks up the sensor only when the feature is present; listening starts in onResume.
     */
    void initSensor(){
    	/* Prepare the environment to listen the Proximity sensor */
		sens = getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY);
		if(sens){
			mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		}
    }
    
    /* Declare the action you want to do based on the Proximity sensor status */ 
    void doSensor(float ph){
    	// Dimming only applies with the speaker off. A reading of 0 counts as near, which blocks
    	// input and dims the window to 0.05; any non-zero reading lifts the block and hands
    	// brightness back to the system. The blockscreen checks make each change happen once per
    	// transition.
    	if(!speaker_on){			
			if(ph == 0 && !blockscreen){
				Log.d("DIST",""+ph);
				blockscreen = true;
				LayoutParams lp = getWindow().getAttributes();
			     lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
			     lp.screenBrightness = 0.05f; 
			    // The float must be in range 0-1; 0=black 1=white
			    
			     getWindow().setAttributes(lp);
			}else if(blockscreen && ph != 0){
				blockscreen = false;
				LayoutParams lp = getWindow().getAttributes();
			     lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE; 
			     // -1 restores the default brightness
			     lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
			     getWindow().setAttributes(lp);
			}
		}
    }
    
	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public final void onSensorChanged(SensorEvent event) {
		if(sens){
			// For a proximity sensor, values[0] holds the distance reading.
			float distance = event.values[0];
			doSensor(distance);
		}
	}
    
	@Override
	protected void onResume() {
		super.onResume();
		// Registered in onResume and removed in onPause, so readings only arrive while the screen
		// is in front.
		if(sens){
			mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		if(sens){
			mSensorManager.unregisterListener(this);	
		}
	}  
}
