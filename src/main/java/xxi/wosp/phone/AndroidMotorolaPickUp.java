/*
 * Runs a simulated in-call screen that plays a bundled audio clip on the voice-call stream while a
 * clock counts up the elapsed time. onCreate starts playback in initCall, wires the mute, speaker
 * and bluetooth rows in initButtons, starts a 50 ms Timer in initTimeCount and checks for a
 * proximity sensor. The shared blockscreen flag is set while the proximity sensor reads near with
 * the speaker off, and while it is set every button and the back key are ignored. When the clip
 * ends, or the decline row or back key is used, the activity finishes, and onDestroy stops the
 * timer, clears the notification, unsolos the stream and releases the player.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import xxi.wosp.R;

public class AndroidMotorolaPickUp extends Activity implements SensorEventListener{
	
	private TextView labelcount;
	private ImageView speaker;
	private ImageView mute;
	private ImageView bluetooth;
	private RelativeLayout speaker_rel;
	private RelativeLayout mute_rel;
	private RelativeLayout bluetooth_rel;
	private RelativeLayout decline;
	
	/**
	 * Each flag flips on every tap of its row; speaker_on also picks the stream that mute adjusts
	 * and turns proximity dimming off while set.
	 */
	private boolean speaker_on;
	private boolean mute_on;
	private boolean bluetooth_on;
	
	/**
	 * Counts 50 ms timer ticks, so 20 ticks make one second on the clock.
	 */
	private int TimeCounter=0;
    
    /**
     * Stays open for the whole screen because the speaker toggle reloads the player from it;
     * onDestroy closes it.
     */
    private AssetFileDescriptor afd;
    
    private String curtime;
	private int sec;
	private int min;
	private String secS;
	private String minS;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.androidmotorola_pickup);
	    
	    decline=(RelativeLayout)findViewById(R.id.but2);
	    labelcount=(TextView)findViewById(R.id.labelcount);
	    
	    // Playback starts here and the clock starts right after, so the label tracks the clip from
	    // its start.
	    initCall();
	    initButtons();
	    initTimeCount();
	    initSensor();
	    
	    // vibration
	    Intent intent= new Intent(Android2x.BROADCAST_URI);
	    intent.putExtra(Android2x.vibra, true);
	    
	    //FLURRY EVENT LOG //////////////////////
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put( "Version" , "AndroidMotorola" );
		FlurryAgent.logEvent("Owsiak answered", parameters);
		/////////////////////////////////////////
	    
		this.sendBroadcast(intent);
	    
	}
   
	/**
	 * Static, so it is shared by every instance of this activity; the completion listener and
	 * onDestroy both cancel it.
	 */
	private static Timer timecounter;
	private void initTimeCount()
	{
		timecounter=new Timer();
	   	 // First run at once, then every 50 ms on the timer's own thread, which is why the label
	   	 // update is posted to the UI thread.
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
	
	/**
	 * The tick count is read before it is incremented and divided by 20 to get seconds; for
	 * example 1250 gives 62 s, so min 1 and sec 2, shown as "01:02".
	 */
	public void AddNumber()
	{
			runOnUiThread(new Runnable(){
	        	  public void run(){
	        		  sec=TimeCounter++/20;
	      	         	min=sec/60;
	      	         	sec=sec%60;
	      	         	if(min<10) minS="0"+min; else minS=""+min;
	      	         	if(sec<10) secS="0"+sec; else secS=""+sec;
	      	         	
	      	         	curtime=minS+":"+secS;
	      	         	labelcount.setText(curtime);
	        		  
	        	  }
	          });
	}
	
	 public void initButtons()
	 {
		 //DECLINE PHONE CALL
		 decline.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// While the screen is blocked by the proximity sensor, a tap here does
					// nothing.
					if(!blockscreen)
					{
						if(mp.isPlaying()) mp.stop();
						AndroidMotorolaPickUp.this.finish();
					}
					
				}
			});
		 
		//INIT RELES AND LABELS TO HANDLE USER EVENTS
	     mute=(ImageView)this.findViewById(R.id.tog_img2);
	     bluetooth=(ImageView)this.findViewById(R.id.tog_img1);
	     speaker=(ImageView)this.findViewById(R.id.tog_img3);
	     
	     mute_rel=(RelativeLayout)this.findViewById(R.id.tog2);
	     bluetooth_rel=(RelativeLayout)this.findViewById(R.id.tog1);
	     speaker_rel=(RelativeLayout)this.findViewById(R.id.tog3);
	     
	     // Mute sets the current stream to 0 or back to its maximum rather than pausing the clip,
	     // so the clock keeps running.
	     this.mute_rel.setOnClickListener(new OnClickListener() {
	    	 
	    	 
			@Override
			public void onClick(View arg0) {
				if(!blockscreen)
				{
					mute_on=!mute_on;
		    		AudioManager aman = (AudioManager) getBaseContext().getSystemService(AUDIO_SERVICE);
		    		int stream=AudioManager.STREAM_VOICE_CALL;
		    		// With the speaker off this changes the call stream, and with it on, the music
		    		// stream.
		    		if(speaker_on) stream=AudioManager.STREAM_MUSIC;
		 	        
		 	        if(mute_on==false)
		 	        {
		 	        	mute.setImageResource(R.drawable.mota_lampka_01);
		 	        	 int max = aman.getStreamMaxVolume(stream);
		 	        	 // Flag 0 changes the volume without showing any system volume UI.
		 	        	 aman.setStreamVolume(stream, max, 0);
		 	        }
		 	        else
		 	        {
		 	        	mute.setImageResource(R.drawable.mota_lampka_02);
		 	        	aman.setStreamVolume(stream, 0, 0);
		 	        }
				}
	    		
			}
		});
	     
	     this.bluetooth_rel.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if(!blockscreen)
					{
						bluetooth_on=!bluetooth_on;
			 	        if(bluetooth_on==false)
			 	        {
			 	        	bluetooth.setImageResource(R.drawable.mota_lampka_01);
			 	        }
			 	        else
			 	        {
			 	        	bluetooth.setImageResource(R.drawable.mota_lampka_02);
			 	        }
					}
					
				}
			});
	     
	     // Switching between earpiece and speaker rebuilds the player on the other stream and
	     // resumes it at the same position; any exception is swallowed and the tap is lost.
	     this.speaker_rel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					 try{
						 if(!blockscreen)
						 {
							 speaker_on=!speaker_on;
				    		 // Saved before stop so playback can continue from here after the
				    		 // player is rebuilt.
				    		 int pos=mp.getCurrentPosition();
				    		 mp.stop();
				    		
				    		 AudioManager aman = (AudioManager) getBaseContext().getSystemService(AUDIO_SERVICE);
				    		 
				    		 // reset returns the stopped player to its idle state, the only state
				    		 // in which setDataSource is allowed again.
				    		 mp.reset();
				    		 mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				    		
				    		// The old stream is unsoloed before current_stream changes, otherwise
				    		// it would stay soloed after the switch.
				    		aman.setStreamSolo(current_stream, false);
				    		
							
				    		if(speaker_on==false)
				    		 {
				    			 speaker.setImageResource(R.drawable.mota_lampka_01);
				    			 mp.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
				    			 current_stream=AudioManager.STREAM_VOICE_CALL;
				    		 }
				 	         else
				 	         {
				 	        	int stream=AudioManager.STREAM_MUSIC;
				 	        	 speaker.setImageResource(R.drawable.mota_lampka_02);
			 	        		 int max = aman.getStreamMaxVolume(stream);
			 	        		 // Keeps the mute state when moving to the music stream: 0 if
			 	        		 // muted, otherwise the maximum.
			 	        		 aman.setStreamVolume(stream, mute_on ? 0 : max, 0);
				 	        	  
				 	        	 mp.setAudioStreamType(stream);
				 	        	 current_stream=stream;
				 	        	 
				 	         }
				    		
				    		// The new stream is soloed and the stream type is already set before
				    		// prepare, which is where MediaPlayer fixes the stream it plays on.
				    		aman.setStreamSolo(current_stream, true);
				    		mp.prepare();
				     		mp.seekTo(pos);
				     		 mp.start();

						 }
						
	    		      }
		    	      catch(Exception ex)
		    	      {
		    	  			
		    	      }	
	    		}
		}); 
	 }
	 
	private MediaPlayer mp;
	/**
	 * Stream that is currently soloed and played on; onDestroy unsolos whatever value it holds at
	 * that point.
	 */
	private int current_stream;
	public void initCall()
	{
		mp = new MediaPlayer();
        
		current_stream=AudioManager.STREAM_VOICE_CALL;
		AudioManager amanager = (AudioManager) getBaseContext().getSystemService(AUDIO_SERVICE);
        amanager.setStreamSolo(current_stream, true);

		// The "first_use" extra picks which raw clip plays; it defaults to false when absent from
		// the extras.
		boolean firstuse=getIntent().getExtras().getBoolean("first_use",false);

		 if(firstuse)
		 {
			  afd = getBaseContext().getResources().openRawResourceFd(R.raw.owsiak2);
		 }
		 else
		 {
			 afd = getBaseContext().getResources().openRawResourceFd(R.raw.drugiraz);
		 }

        try {
        	 mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        	 mp.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			 mp.prepare();

			 mp.start();
			 
			 // When the clip ends, the player is released and the clock stopped before the screen
			 // finishes, ending the call on its own.
			 mp.setOnCompletionListener(new OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer arg0) {
					
				try{
							arg0.release();
							timecounter.cancel();
					 } catch (Exception e) {}
					 
					   AndroidMotorolaPickUp.this.finish();
					   // Reset so a later start of the clock counts from 00:00.
					   TimeCounter=0;
				}
			});
			 
			 
			} catch (Exception e) {
			}
	}
	
	@Override
	public void onBackPressed() {
		// Back works like hanging up, but only when the screen isn't blocked; it also clears the
		// Android2x notification.
		if(!blockscreen)
		{
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
			mNotificationManager.cancel(Android2x.NotificationID);
	    	mp.stop();
	    	this.finish();
		}
	}	
	
	@Override
	public void onDestroy()
	{
		// Cancel and purge stop the timer and drop its queued tasks; the try covers a timer
		// already cancelled or set to null.
		try{
		  timecounter.cancel();
		  timecounter.purge();
		  timecounter=null;
		} catch (Exception e) {}
		
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		mNotificationManager.cancel(Android2x.NotificationID);
		
	    // Tells the Android2x receiver the call is over, with the call extra set to true.
	    Intent i=new Intent(Android2x.BROADCAST_URI);  
	    i.putExtra(Android2x.call, true);
		this.sendBroadcast(i);
		
		super.onDestroy();
		
	     AudioManager amanager = (AudioManager) getBaseContext().getSystemService(AUDIO_SERVICE);
	     // Undoes the solo set in initCall or by the speaker toggle, so other streams are heard
	     // again.
	     amanager.setStreamSolo(current_stream, false);
	     // The player and the clip's descriptor go with the screen, however it was left.
	     try{
	    	 mp.release();
	    	 afd.close();
	     } catch (Exception e) {}
	}
	
	// SENSOR ////////////////////////////
	boolean sens;
	private SensorManager mSensorManager;
	private Sensor mProximity;
	
	void initSensor()
	{
		// With no proximity sensor, sens stays false and onResume, onPause and onSensorChanged
		// skip every sensor call.
		sens=getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY);
		if(sens)
		{
			// retrieve distance data
			mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
			
			mProximity=mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			
		}
	}
	
	boolean blockscreen;
	
	
	/**
	 * A reading of exactly 0 counts as near and any other value as far; each change only acts
	 * once, because blockscreen records the current state.
	 */
	void doSensor(float distance)
	{
		if(!this.speaker_on)
		{
					if(distance==0.0f && !blockscreen )
					{
						Log.d("DIST",""+distance);
						blockscreen=true;
						
						WindowManager.LayoutParams layout = getWindow().getAttributes();
						layout.flags = layout.flags | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
						// Near the ear, the window is dimmed to 0.1 brightness and kept on instead
						// of turning off.
						layout.screenBrightness = 0.1f;
						getWindow().setAttributes(layout);
						
					}
			        else 
			         if(blockscreen==true && distance!=0.0f)
				        {
			        		blockscreen=false;
			        		
			        		WindowManager.LayoutParams layout = getWindow().getAttributes();
			        		 // Hands brightness back to the system setting while still keeping the
			        		 // screen on.
			        		 layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
			        		 layout.flags = layout.flags | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
								getWindow().setAttributes(layout);
				         }
				}
	}
	
	 @Override
     public final void onAccuracyChanged(Sensor sensor, int accuracy) {
	    
     }

     @Override
     public final void onSensorChanged(SensorEvent event) {     	
    	 if(sens==true)
    	 {
    		 // For a proximity sensor the first value is the distance reading.
    		 float distance=event.values[0];
    		 doSensor(distance);
    	 }
     }
	
	 @Override
     protected void onResume() {
         super.onResume();
         // The listener is registered only while the activity is in the foreground.
         if(sens)
         mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
     }

     @Override
     protected void onPause() {
         super.onPause();
         // Unregistering here pairs with onResume, so no readings arrive while the screen is
         // paused.
         if(sens)
         mSensorManager.unregisterListener(this);
     }
    
	// SENSOR END ///////////////////////

}
