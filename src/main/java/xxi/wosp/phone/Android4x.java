/*
 * Shows a ringing incoming-call screen over the lock screen, with vibration, the default ringtone
 * and a notification, and lets the user drag a handle sideways onto an answer or decline target.
 * onCreate wires the handle, starts the alerts, unlocks the screen, posts the notification and
 * registers a receiver on Android2x.BROADCAST_URI. Dropping the handle on decline closes the
 * screen and removes the notification; dropping it on answer opens Android4xPickUp with the same
 * first_use extra. The receiver stops the alerts on a vibra extra and closes the screen on a call
 * extra, and it is unregistered in onDestroy.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;

import xxi.wosp.R;

public class Android4x extends Activity implements OnTouchListener {
	
	private ImageView movingPhone, PickUp, PickDown, PickMess, circleImage;
	private Vibrator vibrator;
	private ViewGroup _root;
	private int _xDelta;
	/**
	 * decline and callin are set while the handle's centre is over the decline or answer target,
	 * and they are read when the finger lifts.
	 */
	private boolean decline = false;
	private boolean callin = false;
	private Ringtone ringtone;
	
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			receivedIntent(intent);
		}		
	};
	
	/**
	 * Vibrates according to the ringer vibrate setting, then plays the default ringtone. Failures
	 * are ignored, so ringtone may stay null; its later uses sit in try blocks.
	 */
	void initSounds(){
		try {
			
			vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);		
		    AudioManager managerAu = (AudioManager) getSystemService(AUDIO_SERVICE);
			int vibraval = managerAu.getVibrateSetting (AudioManager.VIBRATE_TYPE_RINGER);
			
			switch (vibraval)
			{
			case AudioManager.VIBRATE_SETTING_OFF:    			
				break;
			case AudioManager.VIBRATE_SETTING_ON:
			{
				int dotDelay = 200;
				int dashDelay = 500;
				int dotdashDelay = 200;
				int letterDelay = 500;
				int wordDelay = 1000;					

				// Vibrator pattern: index 0 is the start delay, then durations alternate between
				// on and off, so the 19 entries end on an off pause. Repeat index -1 plays it
				// once.
				long[] pattern = new long[19];

				pattern[0] = 0;
				pattern[1] = dotDelay;
				pattern[2] = dotdashDelay;
				pattern[3] = dotDelay;
				pattern[4] = dotdashDelay;
				pattern[5] = dotDelay;
				pattern[6] = letterDelay;
				pattern[7] = dashDelay;
				pattern[8] = dotdashDelay;
				pattern[9] = dashDelay;
				pattern[10] = dotdashDelay;
				pattern[11] = dashDelay;					
				pattern[12] = letterDelay;
				pattern[13] = dotDelay;
				pattern[14] = dotdashDelay;
				pattern[15] = dotDelay;
				pattern[16] = dotdashDelay;
				pattern[17] = dotDelay;
				pattern[18] = wordDelay;

				vibrator.vibrate(pattern, -1);
				break;
			}
			case AudioManager.VIBRATE_SETTING_ONLY_SILENT:
			{
				// With the silent-only setting, the pattern plays only when the ringer is in
				// vibrate mode.
				int mode = managerAu.getRingerMode();
				if(mode == AudioManager.RINGER_MODE_VIBRATE){
					int dotDelay = 200;
					int dashDelay = 500;
					int dotdashDelay = 200;
					int letterDelay = 500;
					int wordDelay = 1000;					

					long[] pattern = new long[19];

					pattern[0] = 0;
					pattern[1] = dotDelay;
					pattern[2] = dotdashDelay;
					pattern[3] = dotDelay;
					pattern[4] = dotdashDelay;
					pattern[5] = dotDelay;
					pattern[6] = letterDelay;
					pattern[7] = dashDelay;
					pattern[8] = dotdashDelay;
					pattern[9] = dashDelay;
					pattern[10] = dotdashDelay;
					pattern[11] = dashDelay;					
					pattern[12] = letterDelay;
					pattern[13] = dotDelay;
					pattern[14] = dotdashDelay;
					pattern[15] = dotDelay;
					pattern[16] = dotdashDelay;
					pattern[17] = dotDelay;
					pattern[18] = wordDelay;

					vibrator.vibrate(pattern, -1);
				}	
				break;
			}
			default: break;
			}
			
			// The ringtone plays whether or not vibration ran.
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
			ringtone.play();
			
		} catch (Exception e) {
			//ignored
		}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.androidcztery); 
        _root = (ViewGroup) findViewById(R.id.root);
        _xDelta=0;
        
        initButtons();
        initSounds();
        unlockScreen();
        initNotification();
        
        registerReceiver(broadcastReceiver, new IntentFilter(Android2x.BROADCAST_URI));
    }  
    
    private void unlockScreen(){
    	Window window = this.getWindow();
        // Lets the window show over the keyguard, wake the display and stay on while ringing.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
    			WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|
    			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|
    			WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }
    
    /**
     * A call extra closes this screen, and a vibra extra stops the vibration and ringtone; one
     * intent may carry both. The try covers a vibrator or ringtone left null by initSounds.
     */
    private void receivedIntent(Intent i){
    	try {
			boolean kill = i.getBooleanExtra(Android2x.call, false);
			if(kill){
				finish();
			}
			boolean vibra = i.getBooleanExtra(Android2x.vibra, false);
			if(vibra){
				vibrator.cancel();
				ringtone.stop();					
			}
		} catch (Exception e) {
			//ignored
		}
    }
    
    public void initButtons(){
    	movingPhone = (ImageView)findViewById(R.id.animacjaklikniecia);
		movingPhone.setOnTouchListener(this);
		
		PickUp = (ImageView)findViewById(R.id.ikonkaOdbierz);
	    PickDown = (ImageView)findViewById(R.id.ikonkaOdrzuc);
	    PickMess = (ImageView)findViewById(R.id.ikonkamess);
	    circleImage = (ImageView)findViewById(R.id.koloszare);
    }

	@Override
	public boolean onTouch(View view, MotionEvent event) {		
		// Raw X is in screen coordinates, so it is unaffected by the handle's own movement.
		final int X = (int) event.getRawX();
		if(view.getId()==movingPhone.getId()){
			
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				RelativeLayout.LayoutParams lParams1 = (RelativeLayout.LayoutParams) movingPhone.getLayoutParams();
				// Offset of the finger from the handle's left margin.
				_xDelta = X - lParams1.leftMargin;
				break;
			case MotionEvent.ACTION_UP:
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) movingPhone.getLayoutParams();
				// On release the targets are hidden and the handle goes back to centre.
				PickDown.setVisibility(View.INVISIBLE);
				PickUp.setVisibility(View.INVISIBLE);
				PickMess.setVisibility(View.INVISIBLE);
				circleImage.setVisibility(View.INVISIBLE);
				movingPhone.setImageResource(R.drawable.and4_kolo_sluchawka);
				_xDelta = 0;				
				if(decline){
					FlurryAgent.logEvent("Owsiak declined");
					finish();
					NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
					mNotificationManager.cancel(Android2x.NotificationID );
				}
				if(callin){
					Intent main = new Intent(this, Android4xPickUp.class);
			    	
			    	// Passes first_use on, so the answered screen picks its clip from the same
			    	// flag.
			    	boolean first = getIntent().getExtras().getBoolean("first_use", false);
			    	main.putExtra("first_use", first);
			    	
					startActivity(main);
					finish();					
				}
				
				layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				movingPhone.setLayoutParams(layoutParams);				
				break;
			case MotionEvent.ACTION_POINTER_DOWN:				
				break;
			case MotionEvent.ACTION_POINTER_UP:				
				break;
			case MotionEvent.ACTION_MOVE:
				PickDown.setVisibility(View.VISIBLE);
				PickUp.setVisibility(View.VISIBLE);
				PickMess.setVisibility(View.VISIBLE);
				circleImage.setVisibility(View.VISIBLE);
				movingPhone.setImageResource(R.drawable.and4_kolo_biale);
				
				// Hit test: the handle's centre, taken from its last laid-out position, must lie
				// strictly inside the target's horizontal span. For example, left 100, right 200
				// and centre 150 sets callin. Leaving the span resets the icon and flag once.
				int left1=PickUp.getLeft();
				int right1=PickUp.getRight();
				int halfWidth1=(this.movingPhone.getRight() - this.movingPhone.getLeft()) / 2;
				double centered1X=this.movingPhone.getLeft()+halfWidth1;
				if(centered1X>left1 && centered1X<right1){
					PickUp.setImageResource(R.drawable.and4_odbierz_02);
					callin=true;
				}else{
					if(callin){
						PickUp.setImageResource(R.drawable.and4_odbierz_01);
						callin=false;
					}					
				}
				
				int left2=PickDown.getLeft();
				int right2=PickDown.getRight();
				int halfWidth2=(this.movingPhone.getRight() - this.movingPhone.getLeft()) / 2;
				double centered2X=this.movingPhone.getLeft()+halfWidth2;
				if(centered2X>left2 && centered2X<right2){
					PickDown.setImageResource(R.drawable.and4_odrzuc_02);
					decline=true;
				}else{
					if(decline){
						PickDown.setImageResource(R.drawable.and4_odrzuc_01);
						decline=false;
					}
				}
				
				RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) movingPhone.getLayoutParams();
				// CENTER_HORIZONTAL is removed so the left margin can move the handle; release
				// adds it back.
				layoutParams2.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
				// _xDelta is cleared after every event below, so here it is 0 and the margin puts
				// the handle's centre under the finger: X 400 with half width 60 gives 340.
				layoutParams2.leftMargin = X - _xDelta - halfWidth1;
				layoutParams2.rightMargin = -250; 
				movingPhone.setLayoutParams(layoutParams2);				
				break;
			}
		}
		_xDelta = 0;
		_root.invalidate();
		// Returning true consumes the event, so the MOVE and UP events of this gesture keep
		// arriving.
		return true;
	}
    
	/**
	 * The ringtone stops when the screen leaves the foreground and plays again on return; the try
	 * covers a null ringtone.
	 */
	@Override
	public void onPause(){
		super.onPause();
		try {
			ringtone.stop();
		} catch (Exception e) {
			//ignored
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		try {
			ringtone.play();
		} catch (Exception e) {
			//ignored
		}
	}
	
	@Override
	public void onBackPressed(){
		NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(Android2x.NotificationID );
    	finish();
	}
	
	/**
	 * Posts a notification whose tap opens Android4xPickUp directly, under the same NotificationID
	 * that the other screens cancel.
	 */
	void initNotification(){
		NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		int icon = android.R.drawable.ic_menu_call;
		CharSequence tickerText = getResources().getString(R.string.Jerzy);
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);
		notification.flags|=Notification.FLAG_SHOW_LIGHTS|Notification.FLAG_ONLY_ALERT_ONCE;
		
		Context context = getApplicationContext();
		CharSequence contentTitle = getResources().getString(R.string.Jerzy);
		CharSequence contentText = getResources().getString(R.string.Polaczenie);
		Intent notificationIntent = new Intent(this, Android4xPickUp.class);
		
    	boolean first = getIntent().getExtras().getBoolean("first_use", false);
    	notificationIntent.putExtra("first_use", first);
		notificationIntent.putExtra(Android2x.Notify, true);			
		notificationIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		// setFlags replaces all flags and drops the grant added above, so the next line adds it
		// back.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);			
		notificationIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		// Extras do not count in PendingIntent matching. With request code 0, an existing matching
		// PendingIntent is reused; FLAG_UPDATE_CURRENT gives it this call's extras.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

		mNotificationManager.notify(Android2x.NotificationID, notification);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(broadcastReceiver);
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
}
