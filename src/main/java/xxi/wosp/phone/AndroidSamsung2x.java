/*
 * Shows a simulated incoming-call screen over the lock screen. On creation it starts vibration and
 * the default ringtone, posts a notification that opens the pick-up screen, and swaps the phone
 * image among five frames every 500 ms. Dragging the left head until it overlaps the right bubble
 * and releasing starts the pick-up screen. Dragging the right head onto the left bubble and
 * releasing cancels the notification and finishes. Tapping the phone image also goes to the
 * pick-up screen, and a broadcast receiver lets other code finish this screen or silence it. Each
 * pick-up intent carries on the "first_use" extra of the launching intent.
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
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;

import java.util.Timer;
import java.util.TimerTask;

import xxi.wosp.R;

public class AndroidSamsung2x extends Activity implements View.OnTouchListener {

	private Vibrator vibrator;
	private ImageView phone;
	private ImageView leftHead;
	private ImageView rightHead;
	private ImageView leftSlider;
	private ImageView rightSlider;
	private ImageView leftBubble;
	private ImageView rightBubble;

	/**
	 * The same LayoutParams objects the heads hold; on release they are reset to the margins
	 * captured below and set back on the view.
	 */
	private RelativeLayout.LayoutParams leftheadlayout;
	private RelativeLayout.LayoutParams rightheadlayout;
	/**
	 * Left head's top, bottom, left and right margins as read in initButtons, restored on every
	 * ACTION_UP; the P fields do the same for the right head.
	 */
	private int Lmarginu;
	private int Lmargind;
	private int Lmarginl;
	private int Lmarginr;
	private int Pmarginu;
	private int Pmargind;
	private int Pmarginl;
	private int Pmarginr;

	private Ringtone ringtone;
	private Drawable d;

	/**
	 * Set during ACTION_MOVE and read on ACTION_UP: decline only by right-head moves, callin only
	 * by left-head moves, and each keeps its last value between gestures.
	 */
	private boolean decline;
	private boolean callin;
	private ViewGroup _root;
	/**
	 * Offsets taken at ACTION_DOWN so a head keeps its position relative to the finger instead of
	 * jumping to it.
	 */
	private int _xDeltaL;
	private int _xDeltaR;

	private Resources res;
	/**
	 * Static, so it is shared by every instance; initAnimation replaces the reference, and it is
	 * cancelled on tap or in onDestroy.
	 */
	private static Timer timecounter;
	private int animcounter = 0;

	/**
	 * Width each slider collapses to when its head is released.
	 */
	private int sliderMinWidth = 0;
	
	/**
	 * Registered in onCreate and unregistered in onDestroy, so broadcasts only reach a live
	 * screen.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			AndroidSamsung2x.this.receivedIntent(intent);
		}
	};
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.android_samsung);

		// res and the views must be set before initAnimation, because the timer's first tick runs
		// at once and ChangeAnimation uses both.
		initSounds();
		res = getResources();
		initButtons();
		initAnimation();
		unlockScreen();
		initNotification();

		registerReceiver(broadcastReceiver, new IntentFilter(Android2x.BROADCAST_URI));
	};

	private void unlockScreen() {
		// Lets the window show above the keyguard, dismiss it, turn the screen on and keep it on
		// while this screen is up.
		int flag = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;

		getWindow().addFlags(flag);
	}
	
	private void initButtons() {
		phone = (ImageView) findViewById(R.id.sluchawka);

		leftHead = (ImageView) findViewById(R.id.imgvL);
		leftHead.setOnTouchListener(this);
		leftheadlayout = (RelativeLayout.LayoutParams) leftHead.getLayoutParams();
		leftSlider = (ImageView) findViewById(R.id.pasekL);
		leftBubble = (ImageView) findViewById(R.id.kropkaL);
		Lmarginu = leftheadlayout.topMargin;
		Lmargind = leftheadlayout.bottomMargin;
		Lmarginl = leftheadlayout.leftMargin;
		Lmarginr = leftheadlayout.rightMargin;

		rightHead = (ImageView) findViewById(R.id.imgvP);
		rightheadlayout = (RelativeLayout.LayoutParams) rightHead.getLayoutParams();
		Pmarginu = rightheadlayout.topMargin;
		Pmargind = rightheadlayout.bottomMargin;
		Pmarginl = rightheadlayout.leftMargin;
		Pmarginr = rightheadlayout.rightMargin;
		rightSlider = (ImageView) findViewById(R.id.pasekP);
		rightBubble = (ImageView) findViewById(R.id.kropkaP);
		rightHead.setOnTouchListener(this);

		_root = (ViewGroup) findViewById(R.id.root);

		// Cancelling the timer stops further frames being posted to the UI thread after this
		// activity finishes; the vibrator call is wrapped because initSounds may have failed
		// before setting it.
		phone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					vibrator.cancel();
				} catch (Exception e) {
				}
				timecounter.cancel();
				Intent inte = new Intent(AndroidSamsung2x.this,
						AndroidSamsung2xPickUp.class);
				// Defaults to false when the launching intent lacks the extra.
				boolean firstuse = getIntent().getExtras().getBoolean("first_use", false);
				inte.putExtra("first_use", firstuse);
				startActivity(inte);
				finish();
			}
		});
	}
	
	/**
	 * Both extras are checked on their own, so one broadcast can finish the screen and silence it.
	 * Exceptions are swallowed, for example when initSounds left ringtone null.
	 */
	private void receivedIntent(Intent intent) {
		try {
			boolean signal = intent.getBooleanExtra(Android2x.call, false);
			if (signal) {
				finish();
			}

			if (intent.getBooleanExtra(Android2x.vibra, false)) {
				vibrator.cancel();
				ringtone.stop();
			}
		} catch (Exception e) {}
	}
	
	@Override
	protected void onStart() {
		// Starts an analytics session that onStop ends, so sessions pair with the visible
		// lifetime.
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
		super.onStart();
	}

	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	/**
	 * Builds a legacy Notification whose content intent opens the pick-up screen with the
	 * first_use and Android2x.Notify extras.
	 */
	void initNotification() {
		String notificationService = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(notificationService);

		int icon = android.R.drawable.ic_menu_call;
		CharSequence tickerText = getResources().getString(R.string.Jerzy);
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);
		notification.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_ONLY_ALERT_ONCE;

		Context context = getApplicationContext();
		CharSequence contentTitle = getResources().getString(R.string.Jerzy);
		CharSequence contentText = getResources().getString(R.string.Polaczenie);

		Intent notificationIntent = new Intent(this,
				AndroidSamsung2xPickUp.class);
		boolean firstuse = getIntent().getExtras().getBoolean("first_use", false);
		notificationIntent.putExtra("first_use", firstuse);
		notificationIntent.putExtra(Android2x.Notify, true);
		notificationIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		// setFlags replaces all flags, dropping the permission flag added above, so it is added
		// again after.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent
				.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		// With request code 0 and FLAG_UPDATE_CURRENT, an existing matching pending intent keeps
		// its identity but takes these new extras.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		notification.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);
		// The same id is cancelled on decline and on back.
		mNotificationManager.notify(Android2x.NotificationID, notification);

	}

	public void initAnimation() {
		timecounter = new Timer();
		// Ticks start after no delay and repeat every 500 ms on the timer's thread; the work is
		// posted to the UI thread because views may only be changed there.
		timecounter.schedule(new TimerTask() {

			@Override
			public void run() {
				AndroidSamsung2x.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						AndroidSamsung2x.this.ChangeAnimation();
					}
				});
			}
		}, 0, 500);
	}

	/**
	 * Picks a frame from animcounter modulo 5: 0 to 01, 1 to 02, 2 to 03, 3 to 05, 4 to 04. For
	 * example, tick 7 gives 7 % 5 = 2, so frame 03.
	 */
	public void ChangeAnimation() {
		if (animcounter % 5 == 0)
			d = res.getDrawable(R.drawable.sams_animacja_01);
		else if (animcounter % 5 == 1)
			d = res.getDrawable(R.drawable.sams_animacja_02);
		else if (animcounter % 5 == 2)
			d = res.getDrawable(R.drawable.sams_animacja_03);
		else if (animcounter % 5 == 3)
			d = res.getDrawable(R.drawable.sams_animacja_05);
		else
			d = res.getDrawable(R.drawable.sams_animacja_04);

		phone.setImageDrawable(d);
		animcounter++;
	}

	/**
	 * Reads the ringer vibrate setting: ON always vibrates, ONLY_SILENT vibrates only when the
	 * ringer mode is vibrate, and OFF does not. The ringtone then plays in every case. One catch
	 * covers the whole method, so an early failure leaves ringtone unset.
	 */
	void initSounds() {
		try {
			vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			AudioManager managerAu = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			int vibraval = managerAu
					.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);

			switch (vibraval) {
			case AudioManager.VIBRATE_SETTING_ON: {
				long[] pattern = new long[19];
				int dot = 200; // Length of a Morse Code "dot" in milliseconds
				int dash = 500; // Length of a Morse Code "dash" in milliseconds
				int short_gap = 200; // Length of Gap Between dots/dashes
				int medium_gap = 500; // Length of Gap Between Letters
				int long_gap = 1000; // Length of Gap Between Words
				// Entries alternate off and on, starting off. pattern[0] stays 0, so vibration
				// starts at once: three dots, three dashes, three dots, then a 1 s pause, 5900 ms
				// in all. Repeat -1 plays it once.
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

			case AudioManager.VIBRATE_SETTING_OFF:
				break;

			case AudioManager.VIBRATE_SETTING_ONLY_SILENT: {
				int ringermode = managerAu.getRingerMode();
				if (ringermode == AudioManager.RINGER_MODE_VIBRATE) {
					long[] pattern = new long[19];
					int dot = 200; // Length of a Morse Code "dot" in
									// milliseconds
					int dash = 500; // Length of a Morse Code "dash" in
									// milliseconds
					int short_gap = 200; // Length of Gap Between dots/dashes
					int medium_gap = 500; // Length of Gap Between Letters
					int long_gap = 1000; // Length of Gap Between Words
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
			}
				break;

			}

			// Uses the system default ringtone, not a tone from the app's resources.
			Uri notification = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			ringtone = RingtoneManager.getRingtone(this.getApplicationContext(),
					notification);
			ringtone.play();
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Unlike the tap handler, this leaves the timer running until onDestroy cancels it.
	 */
	void startCall() {
		try {
			vibrator.cancel();
		} catch (Exception e) {
		}
		boolean firstuse = getIntent().getExtras().getBoolean("first_use", false);
		Intent intent = new Intent(this,
				AndroidSamsung2xPickUp.class);
		
		intent.putExtra("first_use", firstuse);
		startActivity(intent);
		finish();
	}

	public boolean onTouch(View view, MotionEvent event) {

		// Raw screen X is used because the head itself moves, so view-relative coordinates would
		// shift under the finger.
		final int X = (int) event.getRawX();
		if (view.getId() == leftHead.getId()) {

			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) leftHead
						.getLayoutParams();
				// Example: a finger at 120 with leftMargin 20 gives 100, so moving to 300 sets
				// leftMargin 200.
				_xDeltaL = X - lParams.leftMargin;
				// Hides the right head and slider and shows the right bubble as the target.
				animacjalewoprawo();
				break;
			case MotionEvent.ACTION_UP:
				leftheadlayout.setMargins(Lmarginl, Lmarginu, Lmarginr,
						Lmargind);
				leftHead.setLayoutParams(leftheadlayout);
				leftSlider.getLayoutParams().width = sliderMinWidth;
				rightHead.setVisibility(ImageView.VISIBLE);
				rightSlider.setVisibility(ImageView.VISIBLE);
				// decline is only set by right-head moves, so here it holds whatever the last
				// right-head drag left.
				if (decline) {
					String notificationService = Context.NOTIFICATION_SERVICE;
					FlurryAgent.logEvent("Owsiak declined");
					NotificationManager mNotificationManager = (NotificationManager) getSystemService(notificationService);
					mNotificationManager.cancel(Android2x.NotificationID);
					finish();
				}
				if (callin) {
					startCall();
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				break;
			case MotionEvent.ACTION_POINTER_UP:
				break;
			case MotionEvent.ACTION_MOVE:
				rightHead.setVisibility(ImageView.INVISIBLE);
				rightSlider.setVisibility(ImageView.INVISIBLE);
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) leftHead
						.getLayoutParams();

				Display display = getWindowManager().getDefaultDisplay();

				int width = display.getWidth();
				// Accepts the move only while the head's right edge stays inside the display.
				// Example: width 480, head 100, _xDeltaL 100. X 450 gives 480 - 450 = 30 > 0,
				// accepted; X 490 gives -10, so the margin stays.
				if ((width
						- (X - _xDeltaL + leftHead
								.getWidth())) > 0) {
					layoutParams.leftMargin = X - _xDeltaL;
					layoutParams.rightMargin = -250;
					leftSlider.getLayoutParams().width = X - _xDeltaL;

				}
				leftHead.setLayoutParams(layoutParams);

				int kropkaleft = rightBubble.getLeft();
				// Runs on every move, so the slider follows the finger even when the bound check
				// above rejected the head's new margin.
				leftSlider.getLayoutParams().width = X - _xDeltaL;
				int imgright = leftHead.getRight();

				// getRight and getLeft report the last finished layout, so the overlap test lags
				// the margin just set by one layout pass.
				if (kropkaleft < imgright)
					callin = true;
				else
					callin = false;
				break;
			}
		}
		if (view.getId() == rightHead.getId()) {

			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) rightHead
						.getLayoutParams();
				// rightMargin grows as X falls, so it is added to keep the offset in the same
				// sense as the left head's.
				_xDeltaR = X + lParams.rightMargin;
				animacjaprawolewo();
				break;
			case MotionEvent.ACTION_UP:
				rightheadlayout.setMargins(Pmarginl, Pmarginu, Pmarginr,
						Pmargind);
				rightHead.setLayoutParams(rightheadlayout);

				rightSlider.getLayoutParams().width = sliderMinWidth;
				leftHead.setVisibility(ImageView.VISIBLE);
				leftSlider.setVisibility(ImageView.VISIBLE);
				if (decline) {
					FlurryAgent.logEvent("Owsiak declined");
					String notificationService = Context.NOTIFICATION_SERVICE;
					NotificationManager mNotificationManager = (NotificationManager) getSystemService(notificationService);
					mNotificationManager.cancel(Android2x.NotificationID);
					finish();
				}
				if (callin) {
					startCall();
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				break;
			case MotionEvent.ACTION_POINTER_UP:
				break;
			case MotionEvent.ACTION_MOVE:
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rightHead
						.getLayoutParams();

				Display display = getWindowManager().getDefaultDisplay();

				int width = display.getWidth();
				if ((width
						- (-(X - _xDeltaR + layoutParams.width) + rightHead
								.getWidth())) > 0) {
					// Margin equals a constant minus X, so moving the finger left by d raises
					// rightMargin and the slider width by d. It is applied only while margin plus
					// head width stays under the display width.
					layoutParams.rightMargin = -(X - _xDeltaR + layoutParams.width);
					rightSlider.getLayoutParams().width = -(X - _xDeltaR + layoutParams.width);
				}

				rightHead.setLayoutParams(layoutParams);

				int imgleft = rightHead.getLeft();
				int kropkaright = leftBubble.getRight();

				// decline becomes true once the left bubble's right edge passes the right head's
				// left edge.
				if (kropkaright > imgleft)
					decline = true;
				else
					decline = false;

				break;
			}

		}

		// Returning true consumes the event, which keeps later MOVE and UP events of the gesture
		// coming to this listener.
		_root.invalidate();
		return true;
	}

	/**
	 * Stops the ringtone when the screen is left; onResume restarts it, and both swallow a missing
	 * ringtone.
	 */
	public void onPause() {
		super.onPause();
		try {
			ringtone.stop();
		} catch (Exception e) {
		}
	}

	public void onResume() {
		super.onResume();
		try {
			ringtone.play();
		} catch (Exception e) {
		}
	}

	/**
	 * Does not call super, so back only cancels the notification and finishes this screen.
	 */
	public void onBackPressed() {
		String notificationService = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(notificationService);
		mNotificationManager.cancel(Android2x.NotificationID);
		finish();
	}

	/**
	 * Runs when the right head is pressed: it hides the left head and slider behind an animation
	 * and shows the left bubble that the right head must reach.
	 */
	public void animacjaprawolewo() {
		leftSlider.setVisibility(ImageView.INVISIBLE);
		leftHead.setAnimation(AnimationUtils.loadAnimation(this,
				R.anim.right_left));
		leftHead.setVisibility(ImageView.INVISIBLE);
		leftBubble.setVisibility(ImageView.VISIBLE);
	}

	/**
	 * Mirror of animacjaprawolewo for a press on the left head, revealing the right bubble as its
	 * target.
	 */
	public void animacjalewoprawo() {
		rightSlider.setVisibility(ImageView.INVISIBLE);
		rightHead.setAnimation(AnimationUtils.loadAnimation(this,
				R.anim.left_right));
		rightHead.setVisibility(ImageView.INVISIBLE);
		rightBubble.setVisibility(ImageView.VISIBLE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; leaving it registered would leak the receiver
		// past this activity.
		unregisterReceiver(broadcastReceiver);
		// The animation stops however the screen was left, not only by the phone button.
		timecounter.cancel();
	}
}
