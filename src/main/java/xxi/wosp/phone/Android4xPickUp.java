/*
 * Plays a recorded clip as the answered side of a simulated phone call, with a running call timer
 * and call-screen buttons. onCreate prepares and starts the clip on the voice-call stream, wires
 * the buttons, starts the timer and looks for a proximity sensor, then broadcasts the vibra extra
 * on Android2x.BROADCAST_URI so a listening ring screen such as AndroidHTC stops ringing. The
 * static timecounter and the int TimeCounter feed AddNumber, which turns ticks into an mm:ss
 * label. The blockscreen flag, set from proximity readings, makes every button and Back ignore
 * taps. The clip ending, End call or Back finishes the screen, and onDestroy cancels the
 * notification, broadcasts the call extra and releases the audio.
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
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import xxi.wosp.R;

public class Android4xPickUp extends Activity implements SensorEventListener {

	/**
	 * Static, so one timer is shared by every instance of this screen; each start or resume
	 * replaces it with a new Timer, because a cancelled Timer cannot schedule more tasks.
	 */
	private static Timer timecounter;
	private TextView time;
	private ImageView dial,dialP,sound,soundP,mic,micP,pause,pauseP,add,addP,endCall;
	private boolean dial_on,sound_on,mic_on,pause_on,add_on;
	private MediaPlayer mp;
	/**
	 * Tick count since the call started; pausing does not reset it, so the clock resumes from the
	 * same value, and it returns to 0 when the clip completes.
	 */
	private int TimeCounter=0;
	private String curtime;
	private int min,sec;
    private String secS;
    private String minS;
    private AssetFileDescriptor afd;
    /**
     * Stream the player currently uses and the one held in solo, so the sound toggle and onDestroy
     * know which stream to unsolo.
     */
    private int current_stream;
	
	@Override
    public void onCreate(Bundle statebundle) {
        super.onCreate(statebundle);
        setContentView(R.layout.android4pickup);
        
        time = (TextView)findViewById(R.id.timelabel);
        
        // Starts playback just before initTimeCount, so clip and clock begin together.
        initCall();
        initButtons();
        initTimeCount();
        initSensor();
        
        // Tells any receiver of Android2x.BROADCAST_URI, such as AndroidHTC, to stop its vibration
        // and ringtone now that the call is answered.
        Intent intent = new Intent(Android2x.BROADCAST_URI);
		intent.putExtra(Android2x.vibra, true);
		this.sendBroadcast(intent);
		
		HashMap<String,String> parameters = new HashMap<String,String>();
		parameters.put("Version", "Android4x");
		FlurryAgent.logEvent("Owsiak answered", parameters);
    }

		@Override
		protected void onStart() {
			// The analytics session brackets the visible period: opened here, closed in onStop.
			FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
			super.onStart();
		}
	 
		@Override
		protected void onStop() {
			FlurryAgent.onEndSession(this);
			super.onStop();
		}
		
		private void initTimeCount(){
			
			timecounter=new Timer();
			// Fires at once and then every 50 ms; the task hops to the UI thread because AddNumber
			// updates a view.
			timecounter.schedule(new TimerTask() {

				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AddNumber();
							
						}
					});
				}
			}, 0,50);
			
		}
		
		
		/**
		 * Advances the tick count and renders elapsed time as mm:ss. Example: with TimeCounter at
		 * 1250, sec becomes 62, then min 1 and sec 2, giving "01:02". Minutes are not capped at
		 * 59, so 3665 seconds reads "61:05".
		 */
		public void AddNumber() {
			this.runOnUiThread(new Runnable() {
				public void run() {

					// the timer ticks every 50 ms, so 20 ticks make one second
					sec = TimeCounter++/20;
					min = sec/60;
					sec=sec%60;
		            
		            
		            if(min<10)
		                minS = "0"+min;
		            else
		                minS = ""+min;
		            
		            if(sec<10)
		                secS = "0"+sec;
		            else
		                secS = ""+sec;
					
				     curtime = minS+":"+secS;	
				     
				     time.setText(curtime);
				}
			});

		}
		   
		/**
		 * Chooses the clip by the first_use extra, solos the voice-call stream and starts playback
		 * on it; the launching intent must carry an extras bundle, and a missing first_use key
		 * counts as false.
		 */
		public void initCall(){
			
			 mp = new MediaPlayer();
			 // The stream soloed below, so the first unsolo in the sound toggle releases it.
			 current_stream=AudioManager.STREAM_VOICE_CALL;
			 
			 
		
			 AudioManager amanager;
			 amanager = (AudioManager) getBaseContext().getSystemService(AUDIO_SERVICE);
			 
			 boolean firstuse = getIntent().getExtras().getBoolean("first_use",false);
			 if(firstuse){
				 afd = getBaseContext().getResources().openRawResourceFd(R.raw.owsiak2);
			 }else{
				 afd = getBaseContext().getResources().openRawResourceFd(R.raw.drugiraz);
			 }
	        
			
			 // Soloing silences the other streams while the clip plays; onDestroy undoes it for
			 // whichever stream is current then.
			 amanager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, true);
	        
			// A failure while loading or starting the clip is caught and ignored here; the
			// buttons, timer and sensor are set up regardless.
			try {
	            
	            mp.setDataSource(afd.getFileDescriptor(),
	                afd.getStartOffset(),
	                afd.getLength());
	            mp.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
	            mp.prepare();
	            mp.start();
	            // When the clip ends the player is released, the clock stops and the screen
	            // finishes; TimeCounter goes back to 0.
	            mp.setOnCompletionListener(new OnCompletionListener() {
	                @Override
	                public void onCompletion(MediaPlayer mp) {
	                	try{
	                    mp.release();
	                    timecounter.cancel();
	                	}catch (Exception e) {}
	                	Android4xPickUp.this.finish();
	                	TimeCounter=0;
	                }
	            });
	        } catch (Exception e) { }

			
		}
		
		public void initButtons(){
			dial = (ImageView) findViewById(R.id.dial);
			dialP = (ImageView) findViewById(R.id.dial_podkreslenie);
			sound = (ImageView) findViewById(R.id.sound);
			soundP = (ImageView) findViewById(R.id.sound_podkreslenie);
			mic = (ImageView) findViewById(R.id.mic);
			micP = (ImageView) findViewById(R.id.mic_podkreslenie);
			pause = (ImageView) findViewById(R.id.pause);
			pauseP = (ImageView) findViewById(R.id.pause_podkreslenie);
			add = (ImageView) findViewById(R.id.add);
			addP = (ImageView) findViewById(R.id.add_podkreslenie);
			
			dial.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(!Android4xPickUp.this.blockscreen){
						dial_on=!dial_on;
						if(dial_on){
							dialP.setVisibility(View.VISIBLE);
						}else{
							dialP.setVisibility(View.INVISIBLE);
						}
					}
				}
			});
			
			
			// Switches playback between the music stream and the voice-call stream. A
			// MediaPlayer's stream type must be set before prepare, so the player is stopped,
			// reset and reloaded from the same descriptor on each toggle.
			sound.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(!Android4xPickUp.this.blockscreen){
						try{
							Android4xPickUp.this.sound_on=!Android4xPickUp.this.sound_on;
							
							// The position is saved because reset() drops it, and playback resumes
							// from here on the new stream, unless the call is paused.
							int pos = mp.getCurrentPosition();
							boolean playing = mp.isPlaying();
							
							mp.stop();
							mp.reset();
							
							AudioManager amanager = (AudioManager) getBaseContext().getSystemService(AUDIO_SERVICE);
							
							mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
							

							// The old stream leaves solo before the new one enters it, so only one
							// stream is soloed at a time.
							amanager.setStreamSolo(current_stream, false);
							
							
							if(sound_on){
								soundP.setVisibility(View.VISIBLE);
					            int maxVolume = amanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					            // Carries the mute state over: with mic_on set the music stream
					            // starts at volume 0, otherwise at its maximum.
					            amanager.setStreamVolume(AudioManager.STREAM_MUSIC, mic_on ? 0 : maxVolume, 0);
					            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
					            current_stream = AudioManager.STREAM_MUSIC;
								
							}else{
								soundP.setVisibility(View.INVISIBLE);
								mp.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
								current_stream = AudioManager.STREAM_VOICE_CALL;
							}
							
							amanager.setStreamSolo(current_stream, true);
							
							mp.prepare();
							mp.seekTo(pos);
							if(playing) mp.start();
			        	}catch (Exception e) { }

					}
					
				}
			});
			
			
			// Toggles the volume of whichever stream currently plays the clip: 0 when mic_on is
			// set, that stream's maximum when cleared, not the level it had before.
			mic.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if(!Android4xPickUp.this.blockscreen){
					Android4xPickUp.this.mic_on=!Android4xPickUp.this.mic_on;
					AudioManager amanager = (AudioManager) getBaseContext().getSystemService(AUDIO_SERVICE);
					int stream;
					if(sound_on) stream = AudioManager.STREAM_MUSIC;
					else stream = AudioManager.STREAM_VOICE_CALL;
					if(mic_on){
						amanager.setStreamVolume(stream,0,0);
						micP.setVisibility(View.VISIBLE);
					}else{
						int maxVolume = amanager.getStreamMaxVolume(stream);
						amanager.setStreamVolume(stream,maxVolume,0);
						micP.setVisibility(View.INVISIBLE);
					}
					}
				}
			});
			
			
			// Branches on whether the player is actually playing rather than on pause_on, so
			// pause_on only drives the underline image.
			pause.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(!Android4xPickUp.this.blockscreen){
						pause_on=!pause_on;
						if(mp.isPlaying()){
							// The clock stops with playback; the Timer built below on resume
							// continues from the kept TimeCounter value.
							timecounter.cancel();
							timecounter.purge();
							mp.pause();
						}
						else
						{
	
							
							timecounter = new Timer();
									timecounter.schedule(new TimerTask() {

										@Override
										public void run() {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													AddNumber();
													
												}
											});
										}
									}, 0,50);
			
							
							
							mp.start();
						}
						if(pause_on){
							pauseP.setVisibility(View.VISIBLE);
						}else{
							pauseP.setVisibility(View.INVISIBLE);
						}
					}
				}
			});
			
			add.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(!Android4xPickUp.this.blockscreen){
						add_on=!add_on;
						if(add_on){
							addP.setVisibility(View.VISIBLE);
						}else{
							addP.setVisibility(View.INVISIBLE);
						}
					}
				}
			});
			

			// End call stops playback and finishes; notification, broadcast and audio cleanup
			// follow in onDestroy.
			endCall = (ImageView) findViewById(R.id.decline);		
			endCall.setOnClickListener(new OnClickListener() {
				
				public void onClick(View arg0) {
					if(!Android4xPickUp.this.blockscreen){
						if(mp.isPlaying()) mp.stop();
						Android4xPickUp.this.finish();
					}
				}
			});

					
		}

		/**
		 * Set while the proximity sensor reads near in earpiece mode; while true, every button
		 * handler and Back do nothing.
		 */
		boolean blockscreen;

		@Override
		public void onBackPressed(){
			if(!blockscreen){
			  String ns = Context.NOTIFICATION_SERVICE;
			  NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
			  mNotificationManager.cancel(Android2x.NotificationID);
			  mp.stop();
			  finish();
			}
		}
		
		@Override
		public void onDestroy(){
			
			// The shared timer may already be cancelled or null, so errors here are ignored and
			// the remaining cleanup still runs.
			try{
			timecounter.cancel();
			timecounter.purge();
			timecounter = null;
			}catch (Exception e) { }
			
			String ns = Context.NOTIFICATION_SERVICE;
	        NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
	        mNotificationManager.cancel(Android2x.NotificationID);
	        
	        
	        // AndroidHTC finishes when it receives this call extra.
	        Intent intent = new Intent(Android2x.BROADCAST_URI);
	        intent.putExtra(Android2x.call, true);
	        this.sendBroadcast(intent);
			
			super.onDestroy();
			
			AudioManager amanager = (AudioManager) getBaseContext().getSystemService(AUDIO_SERVICE);
			// Releases the solo taken in initCall or by the sound toggle, giving other audio back.
			amanager.setStreamSolo(current_stream, false);
			// The player and the clip's descriptor go with the screen, however it was left.
			try{
			mp.release();
			afd.close();
			}catch (Exception e) { }
			
		}
		
		private SensorManager mSensorManager; // do checkowania czujnika zblizeniowego
		private Sensor mProximity;// do checkowania czujnika zblizeniowego
		boolean sens;
		
		void initSensor(){ // do checkowania czujnika zblizeniowego
			sens = getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY); // sprawdza czy urzadenie ma czujnik zblizeniowy
			// Without the feature the manager and sensor stay null; sens guards each later use of
			// them.
			if(sens){
				mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE); // do checkowania czujnika zblizeniowego
				mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY); // do checkowania czujnika zblizeniowego
			}
		}
		
		/**
		 * Takes effect only in earpiece mode. An exact 0 counts as near; any other reading
		 * unblocks the screen, and a repeated 0 keeps it blocked.
		 */
		void doSensor(float dist){
			// While sound_on is set, readings are ignored and blockscreen keeps whatever value it
			// had.
			if(!sound_on){ 
				if(dist==0 && !blockscreen)
				{
					Log.d("DIST",""+dist);
					blockscreen =true;
			    	WindowManager.LayoutParams params = getWindow().getAttributes();
			    	params.flags |= LayoutParams.FLAG_KEEP_SCREEN_ON;
			    	// Keeps the screen on but dims it to 10% brightness while blocked.
			    	params.screenBrightness = 0.1f;
			    	getWindow().setAttributes(params);
				}
				else{
					if(blockscreen && dist!=0){
						blockscreen =false;
		        		WindowManager.LayoutParams params = getWindow().getAttributes();
		        		// BRIGHTNESS_OVERRIDE_NONE hands brightness back to the system setting;
		        		// the keep-on flag stays set.
		        		params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE; 	
	                	params.flags |= LayoutParams.FLAG_KEEP_SCREEN_ON;
		                getWindow().setAttributes(params);
					}
				  }
			 }
			}
		
		public final void onAccuracyChanged(Sensor sensor, int accuracy) { // do checkowania czujnika zblizeniowego
	      }

		public final void onSensorChanged(SensorEvent event) {  // do checkowania czujnika zblizeniowego
          if(sens){
    		  // For a proximity sensor, values[0] holds the distance reading passed to doSensor.
    		  float distance = event.values[0];
    		  Android4xPickUp.this.doSensor(distance);
              }
          }
		
		protected void onResume() { // do checkowania czujnika zblizeniowego
		    super.onResume();
		    // Listening only between onResume and onPause stops sensor updates while the screen is
		    // hidden.
		    if(sens) mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
		}
		
		protected void onPause() { // do checkowania czujnika zblizeniowego
		    super.onPause();
		    if(sens) mSensorManager.unregisterListener(this);
		}
}
