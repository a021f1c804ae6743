/*
 * Plays a recorded voice clip as if it were an answered phone call, with a running mm:ss call
 * timer, hold, mute, speaker and headset buttons, and a proximity sensor that dims the screen.
 * onCreate finds the views, starts the clip on the voice-call stream, starts a 50 ms tick timer,
 * shows the screen over the lock screen and broadcasts a vibra flag. The clip ending, the decline
 * button or a back press closes the screen. onDestroy then cancels the timer, clears the
 * notification, broadcasts a call flag, ends solo mode for the stream and releases the player and
 * clip descriptor. While blockscreen is set, the buttons and the back key are ignored.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import xxi.wosp.R;

public class AndroidSamsung2xPickUp extends Activity implements SensorEventListener {

	private MediaPlayer mp;

	private int sec = 0, min = 0;
	private String secS, minS, curtime;
	private TextView labelcount;
	/**
	 * Tick count behind the displayed time. It is reset only when the clip completes, so after a
	 * hold the time resumes from where it stopped.
	 */
	private int TimeCounter = 0;
	/**
	 * Static, so it is shared by every instance of this screen; it is replaced at start and on
	 * each resume from hold.
	 */
	private static Timer timecounter;

	private RelativeLayout decline, mute_rel, headset_rel, speaker_rel;

	private ImageView mute, headset, speaker,hold;
	private boolean mute_on = false, headset_on = false, speaker_on = false;

	/**
	 * Stream last put in solo mode, remembered so the speaker toggle and onDestroy can take it out
	 * of solo.
	 */
	private int current_stream;

	/**
	 * Kept open for the life of the screen because the speaker toggle sets the data source again
	 * from it; it is closed in onDestroy.
	 */
	private AssetFileDescriptor afd;
	
    private SensorManager mSensorManager;
    private Sensor mProximity;
    /**
     * sens is true when the device reports a proximity sensor; blockscreen is true while something
     * is near and the speaker is off.
     */
    boolean sens, blockscreen;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.android_samsung_pickup);
		
		// Must be looked up before initButtons, which attaches the decline listener to it.
		decline = (RelativeLayout) findViewById(R.id.butt3);
		labelcount = (TextView) findViewById(R.id.timecount);
		
		initCall();
		initButtons();
		initTimeCount();
		initSensor();
		
		unlockScreen();
		
		Intent intent = new Intent(Android2x.BROADCAST_URI);
		intent.putExtra(Android2x.vibra, true);
		sendBroadcast(intent);
		
		HashMap<String, String> event = new HashMap<String, String>();
	     event.put("Version", "AndroidSamsung2x");
	     
	     FlurryAgent.logEvent("Nowak answered", event);
	}

    private void initTimeCount() {
        timecounter = new Timer();
        final int delay = 0;
        final int period = 50;
        // A zero delay gives the first tick at once. AddNumber posts to the UI thread again
        // itself, so the label is updated there either way.
        timecounter.schedule(new TimerTask() {

            @Override
            public void run() {

                runOnUiThread(new Runnable() {
                    public void run() {
                        AddNumber();
                    }
                });
            }
        }, delay, period);
    }	
	
    private void unlockScreen(){
    	Window window = this.getWindow();
    	// These flags show the screen over the keyguard, wake the display and keep it on while the
    	// call plays.
    	window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |  
    			WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |  
    			WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
    			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);     
    }
    
    public void AddNumber() {
		runOnUiThread(new Runnable(){
			public void run() {
				
				// the timer ticks every 50 ms, so 20 ticks make one second
				sec = (TimeCounter++) / 20;
				min = sec / 60;
				sec = sec % 60;
				
				if(min < 10)
					minS = "0" + min;
				else
					minS = "" + min;
				
				if(sec < 10)
					secS = "0" + sec;
				else
					secS = "" + sec;

				curtime = minS + ":" + secS;
				labelcount.setText(curtime);
				}
		});
	}
    
	@Override
	protected void onStart()
	{
	   FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	   super.onStart();
	}
	 
	@Override
	protected void onStop()
	{
	   // Paired with onStartSession in onStart, so each visible period is one analytics session.
	   FlurryAgent.onEndSession(this);
	   super.onStop();
	}    
	
	public void initButtons() {
		decline.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!blockscreen){
					if(mp.isPlaying()){					
						mp.stop();
					}
					// finish leads to onDestroy, which releases the player and the descriptor.
					finish();
				}
			
			}

		});
		
		mute = (ImageView) findViewById(R.id.img2);
		headset = (ImageView) findViewById(R.id.img3);
		speaker = (ImageView) findViewById(R.id.img1);

		mute_rel = (RelativeLayout) findViewById(R.id.tog2);
		headset_rel = (RelativeLayout) findViewById(R.id.tog3);
		speaker_rel = (RelativeLayout) findViewById(R.id.tog1);
		
		hold = (ImageView) findViewById(R.id.hold);
		hold.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!blockscreen){
					// Hold chooses its action from the player's state, not from a flag, so a
					// paused clip resumes.
					if(mp.isPlaying()){
						// Cancelling freezes the count. A cancelled Timer cannot take new tasks,
						// so resuming builds a new one below.
						timecounter.cancel();
						timecounter.purge();			
						mp.pause();
					}
					else{
			    		timecounter = new Timer();	    		
			    	    final int delay = 0;
			    	    final int period = 50;
			    	    timecounter.schedule(new TimerTask() {
			    	      @Override
			    	      public void run() { 
			    	        runOnUiThread(new Runnable() {
			    	            public void run() {
			    	            	AddNumber();	    	            	
			    	           } 
			    	        });    	        
			    	      }     
			    	    }, delay, period);	    		    	    
			    	    mp.start();
			    		
					}
				}
			}
		});

		mute_rel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!blockscreen){
					mute_on = !mute_on;

					AudioManager amanager = (AudioManager) getBaseContext()
							.getSystemService(Context.AUDIO_SERVICE);
					
					int stream;
					// Mute acts on whichever stream is carrying the clip: music on the speaker,
					// otherwise voice call.
					if(speaker_on)
						stream = AudioManager.STREAM_MUSIC;
					else
						stream = AudioManager.STREAM_VOICE_CALL;

					if(!mute_on){
						mute.setImageResource(R.drawable.sams_jajko_02);
						// Unmuting sets the maximum volume, not the level the stream had before
						// muting.
						int max = amanager.getStreamMaxVolume(stream);
						amanager.setStreamVolume(stream, max, 0);
					}
					else{
						mute.setImageResource(R.drawable.sams_jajko_a);
						amanager.setStreamVolume(stream, 0, 0);
					}
				}
			}

		});

		headset_rel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!blockscreen){
					// Only the icon changes; audio routing is not touched.
					headset_on = !headset_on;
	
					if(!headset_on) {
						headset.setImageResource(R.drawable.sams_jajko_02);
					}
					else{
						headset.setImageResource(R.drawable.sams_jajko_a);
					}
				}
			}

		});

		speaker_rel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try{
					if(!blockscreen){
						speaker_on = (!speaker_on);

						// The position and the play state are saved before stop and reset clear
						// them.
						int pos = mp.getCurrentPosition();
						boolean playing = mp.isPlaying();

						// The stream type is applied only before prepare, so switching output
						// means resetting the player, setting the source again, preparing and
						// seeking back to the saved position; a held call stays held.
						mp.stop();
						mp.reset();

						AudioManager amanager = (AudioManager) getBaseContext()
								.getSystemService(Context.AUDIO_SERVICE);

						mp.setDataSource(afd.getFileDescriptor(),
								afd.getStartOffset(), afd.getLength());

						// The old stream leaves solo mode before the new one is chosen, so only
						// one stream is soloed at a time.
						amanager.setStreamSolo(current_stream, false);

						if(!speaker_on){
							speaker.setImageResource(R.drawable.sams_jajko_02);
							mp.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
							current_stream = AudioManager.STREAM_VOICE_CALL;
						}
						else{
							speaker.setImageResource(R.drawable.sams_jajko_a);
							int max = amanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
							// The mute state carries over to the music stream: 0 when muted,
							// otherwise its maximum.
							amanager.setStreamVolume(AudioManager.STREAM_MUSIC, mute_on ? 0 : max, 0);
							mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
							current_stream = AudioManager.STREAM_MUSIC;
						}

						amanager.setStreamSolo(current_stream, true);

						mp.prepare();				
						mp.seekTo(pos);		
						if(playing)
							mp.start();
					}
				}
				catch(Exception e) {}
			}

		});
	}

	public void initCall() {
		mp = new MediaPlayer();
		
		Bundle bundle = getIntent().getExtras();
        // The bundle is used unchecked, so the launching intent must carry extras. first_use
        // selects which of the two raw clips plays.
        boolean firstuse = bundle.getBoolean("first_use", false); 

		if(firstuse)
			afd = getBaseContext().getResources().openRawResourceFd(
					R.raw.owsiak2);
		else
			afd = getBaseContext().getResources().openRawResourceFd(
					R.raw.drugiraz);

		try {

			mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
					afd.getLength());
			mp.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			// prepare is synchronous, so the clip starts as soon as the screen is created.
			mp.prepare();				
			mp.start();

			current_stream = AudioManager.STREAM_VOICE_CALL;

			AudioManager amanager = (AudioManager) getBaseContext()
					.getSystemService(Context.AUDIO_SERVICE);

			amanager.setStreamSolo(current_stream, true);

			mp.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					
					try{
						// The player is released here, and onDestroy releases it again inside a
						// try.
						mp.release();
						timecounter.cancel();
					}
					catch(Exception e){}
					
					finish();
					
					// Runs after finish has been requested, so a later creation of this screen
					// starts the count from zero.
					TimeCounter = 0;
				}
			});
			
		} catch (Exception e) {
		}
	}

	@Override
	public void onBackPressed() {
		
		if(!blockscreen){
			NotificationManager mNotificationManager = (NotificationManager) 
					getSystemService(Context.NOTIFICATION_SERVICE);
			// Clears the same notification ID that onDestroy cancels again.
			mNotificationManager.cancel(Android2x.NotificationID);	 
	
			mp.stop();
			finish();
		}
	}

	@Override
	public void onDestroy() {
		
		try{
			// Guarded by a try because the static timer may already be cancelled or null.
			timecounter.cancel();
			timecounter.purge();
			timecounter = null;
		}
		catch(Exception e){}
		
		NotificationManager mNotificationManager = (NotificationManager) 
				getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(Android2x.NotificationID);	

		Intent intent = new Intent(Android2x.BROADCAST_URI);
		// Sends the call flag with the same broadcast action used for the vibra flag in onCreate.
		intent.putExtra(Android2x.call, true);
		sendBroadcast(intent);
		
		super.onDestroy();
		
		AudioManager amanager = (AudioManager) getBaseContext()
				.getSystemService(Context.AUDIO_SERVICE);
		// Solo mode is cleared for whichever stream the speaker toggle last chose.
		amanager.setStreamSolo(current_stream, false);
		// The player and the clip's descriptor go with the screen, however it was left.
		try{
			mp.release();
			afd.close();
		}
		catch(Exception e){}
	}
	
    void initSensor() {
        // The sensor manager and sensor are set only when the feature exists, and every later
        // sensor path checks sens first.
        sens = getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY);
        if (sens) {
            mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        }
    }

    /**
     * A distance of exactly 0 counts as near. Near sets blockscreen and dims to 0.1. Any non-zero
     * reading clears it and returns brightness control to the system. Readings are ignored while
     * the speaker is on, so blockscreen keeps its last value until the speaker is switched off
     * again.
     */
    void doSensor(float dist) {
    	if(!speaker_on){
	    	if( (dist == 0) && (!blockscreen)) {
	    		Log.d("DIST", "" + dist);
	    		blockscreen = true;
		        WindowManager.LayoutParams params = getWindow().getAttributes();
		        params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		        params.screenBrightness = 0.1f;
		        getWindow().setAttributes(params);
	    	}
	    	else if( blockscreen && dist != 0) {
	    		blockscreen = false;
	            WindowManager.LayoutParams params = getWindow().getAttributes();
	    		params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
	    		params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
	    		getWindow().setAttributes(params);
	
	    	}
    	}
    }
        
	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	@Override
	public final void onSensorChanged(SensorEvent event) {
	    if (sens) {
	        // values[0] is the proximity distance in centimetres; many sensors report only 0 or
	        // their maximum.
	        float distance = event.values[0];
	        doSensor(distance);
	    }        
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        if (sens) {
            // The listener is registered in onResume and removed in onPause, so readings arrive
            // only while the screen is in the foreground.
            mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);            
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (sens) {
            mSensorManager.unregisterListener(this);
        }
    }    
    
	
}
