/*
 * Runs a full-screen incoming-call screen that rings, vibrates and posts an ongoing notification
 * as soon as it is created, and wakes the display over the lock screen. To answer, the user drags
 * the left head rightward over the right bubble. To decline, the user drags the right head
 * leftward over the left bubble. The touch handler sets the callin and decline flags while the
 * finger moves and acts on them when it lifts. Answering opens Android2xPickUp, while declining or
 * pressing Back stops the sound, cancels the notification and closes the screen. A broadcast on
 * BROADCAST_URI can close or silence the screen from elsewhere.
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
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;

import xxi.wosp.R;

public class Android2x extends Activity implements OnTouchListener {
	/**
	 * Action the receiver registered in onCreate listens for. Senders put the call or vibra
	 * boolean extras on it to control this screen.
	 */
	public static String BROADCAST_URI = "com.example.phoneapp";
	private ImageView leftHead;
	private ImageView rightHead;
	private ImageView leftBubble, rightBubble, leftSlider, rightSlider;
	private RelativeLayout.LayoutParams leftheadlayout, rightheadlayout;
	private int _xDeltaL, _xDeltaR;
	private int Pmarginl, Pmargind, Pmarginr, Pmarginu, Lmarginl, Lmargind,
			Lmarginr, Lmarginu;
	/**
	 * Set on every ACTION_MOVE of the matching head when it reaches the opposite bubble, and read
	 * on ACTION_UP to decide whether to answer or decline.
	 */
	private boolean callin, decline;
	/**
	 * The same id is used to post the notification and to cancel it on Back or decline, so every
	 * use must agree.
	 */
	public static int NotificationID = 33335;
	/**
	 * Width each slider is set back to when its head is released.
	 */
	private int sliderMinWidth;
	public static String vibra = "vibra";
	public static String call = "callin";
	public static String Notify = "notify";
	private Vibrator vibrator;
	private Ringtone ringtone;

	/**
	 * Vibrates when the ringer vibrate setting is on, or when it is on only in silent and the
	 * ringer is in vibrate mode. It then plays the default ringtone in every case. An exception at
	 * any step skips the remaining steps, so ringtone can stay unset; that is why later stop calls
	 * sit inside try blocks.
	 */
	void initSounds() {
		try {
			vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
			AudioManager managerAu = (AudioManager) Android2x.this
					.getSystemService(Context.AUDIO_SERVICE);
			int vibraval = managerAu.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
			switch (vibraval) {
			case (AudioManager.VIBRATE_SETTING_ON): {
				int dot = 200;
				int dash = 500;
				int short_gap = 200;
				int medium_gap = 500;
				int long_gap = 1000;
				// The first entry is the delay before starting, and the rest alternate on and off
				// durations in ms, 5900 ms in total. Repeat index -1 plays the pattern once.
				long[] pattern = { 0, dot, short_gap, dot, short_gap, dot,
						medium_gap, dash, short_gap, dash, short_gap, dash,
						medium_gap, dot, short_gap, dot, short_gap, dot,
						long_gap };
				vibrator.vibrate(pattern, -1);
				break;
			}
			case (AudioManager.VIBRATE_SETTING_ONLY_SILENT): {
				int ringermode = managerAu.getRingerMode();
				if (ringermode == AudioManager.RINGER_MODE_VIBRATE) {
					int dot = 200;
					int dash = 500;
					int short_gap = 200;
					int medium_gap = 500;
					int long_gap = 1000;
					long[] pattern = { 0, dot, short_gap, dot, short_gap, dot,
							medium_gap, dash, short_gap, dash, short_gap, dash,
							medium_gap, dot, short_gap, dot, short_gap, dot,
							long_gap };
					vibrator.vibrate(pattern, -1);
				}
				break;
			}
			}
			
			Uri notification = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			ringtone = RingtoneManager
					.getRingtone(getApplicationContext(), notification);
			ringtone.play();
		} catch (Exception e) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout must be set before initButtons reads the heads' margins. The receiver is
		// registered last and unregistered in onDestroy.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.android2);
		_root = (ViewGroup) findViewById(R.id.root);
		initButtons();
		initSounds();
		unlockScreen();
		initNotification();
		registerReceiver(broadcastReceiver, new IntentFilter(BROADCAST_URI));
	}

	private void unlockScreen() {
		// These flags keep the screen on, show this window above the keyguard, turn the display on
		// and dismiss a non-secure keyguard, so the call screen appears on a locked phone.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	}

	/**
	 * A true call extra finishes the activity, and a true vibra extra stops vibration and
	 * ringtone; one intent can do both. Any exception is swallowed inside the receiver.
	 */
	private void receivedIntent(Intent intent) {
		try {
			boolean signal = intent.getBooleanExtra(call, false);
			if (signal) finish();

			if (intent.getBooleanExtra(vibra, false)) {
				vibrator.cancel();
				ringtone.stop();
			}
		} catch (Exception e) {
		}
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			receivedIntent(intent);
		}
	};

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		try {
			vibrator.cancel();
			ringtone.stop();
		} catch (Exception e) {
		}
		// Same teardown as a decline, but without the analytics event.
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(NotificationID);
		finish();
	}

	/**
	 * Posts an ongoing notification that flashes lights and alerts only once. Tapping it opens
	 * Android2xPickUp with Notify set and with the first_use value this activity was launched
	 * with.
	 */
	void initNotification() {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		int icon = android.R.drawable.ic_menu_call;
		CharSequence tickerText = getResources().getString(R.string.Jerzy);
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		CharSequence contentTitle = tickerText;
		Context context = getApplicationContext();
		CharSequence contentText = getResources().getString(R.string.Polaczenie);
		Intent notificationIntent = new Intent(this, Android2xPickUp.class);
		// Expects the launching intent to carry an extras bundle; getExtras returns null
		// otherwise.
		boolean firstuse = getIntent().getExtras().getBoolean("first_use",
				false);
		notificationIntent.putExtra("first_use", firstuse);
		notificationIntent.putExtra(Notify, true);
		notificationIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		// CLEAR_TOP with SINGLE_TOP makes a tap reuse an existing Android2xPickUp at the top of
		// the task, delivering the intent to it instead of stacking a new copy.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		// FLAG_UPDATE_CURRENT puts this call's first_use into a PendingIntent kept from an earlier
		// call.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);
		mNotificationManager.notify(NotificationID, notification);
	}

	/**
	 * Saves each head's layout margins so ACTION_UP can snap the head back to its starting place.
	 */
	public void initButtons() {
		leftHead = (ImageView) findViewById(R.id.imgvL);
		rightBubble = (ImageView) findViewById(R.id.kropkaP);
		leftheadlayout = (RelativeLayout.LayoutParams) leftHead
				.getLayoutParams();
		Lmarginu = leftheadlayout.topMargin;
		Lmargind = leftheadlayout.bottomMargin;
		Lmarginl = leftheadlayout.leftMargin;
		Lmarginr = leftheadlayout.rightMargin;
		leftSlider = (ImageView) findViewById(R.id.pasekL);
		leftHead.setOnTouchListener(this);
		rightHead = (ImageView) findViewById(R.id.imgvP);
		leftBubble = (ImageView) findViewById(R.id.kropkaL);
		rightheadlayout = (RelativeLayout.LayoutParams) rightHead
				.getLayoutParams();
		Pmarginu = rightheadlayout.topMargin;
		Pmargind = rightheadlayout.bottomMargin;
		Pmarginl = rightheadlayout.leftMargin;
		Pmarginr = rightheadlayout.rightMargin;
		rightSlider = (ImageView) findViewById(R.id.pasekP);
		rightHead.setOnTouchListener(this);
		sliderMinWidth = rightSlider.getWidth();
	}

	/**
	 * Passes first_use on to the pickup screen, then finishes so this screen does not stay behind
	 * it in the back stack.
	 */
	public void startCall() {
		boolean firstuse = getIntent().getExtras().getBoolean("first_use",
				false);
		Intent intent = new Intent(this, Android2xPickUp.class);
		intent.putExtra("first_use", firstuse);
		startActivity(intent);
		finish();
	}

	private ViewGroup _root;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Raw screen X stays consistent while the dragged view itself moves, unlike view-relative
		// X.
		final int X = (int) event.getRawX();
		if (v.getId() == leftHead.getId()) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) leftHead
						.getLayoutParams();
				// Keeps the finger's offset inside the head so the head doesn't jump under the
				// finger on the first move.
				_xDeltaL = X - lParams.leftMargin;
				animacjalewoprawo();
				break;
			case MotionEvent.ACTION_UP:
				leftheadlayout.setMargins(Lmarginl, Lmarginu, Lmarginr, Lmargind);
				leftHead.setLayoutParams(leftheadlayout);
				leftSlider.getLayoutParams().width = sliderMinWidth;
				if (decline) {
					FlurryAgent.logEvent("Caller declined");
					try {
						vibrator.cancel();
						ringtone.stop();
					} catch (Exception e) {
					}
					NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					mNotificationManager.cancel(NotificationID);
					finish();
				}
				if (callin) startCall();
				rightHead.setVisibility(View.VISIBLE);
				rightSlider.setVisibility(View.VISIBLE);
				break;
			case MotionEvent.ACTION_MOVE:
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) leftHead
						.getLayoutParams();
				Display display = getWindowManager().getDefaultDisplay();
				int width = display.getWidth();
				// The move is applied only while the head's right edge stays on screen. With width
				// 480, head 100 and delta 20, X=300 gives margin 280 and edge 380, so it moves;
				// X=420 gives edge 500, so the previous margin stays.
				if ((width - ((X - _xDeltaL + leftHead.getWidth()))) > 0) {
					layoutParams.leftMargin = X - _xDeltaL;
					layoutParams.rightMargin = -250;
					leftSlider.getLayoutParams().width = (X - _xDeltaL);
				}
				leftHead.setLayoutParams(layoutParams);
				// getLeft and getRight come from the last layout pass, so this compares positions
				// as last drawn, not the margins just set.
				int kropkaleft = rightBubble.getLeft();
				int imgright = leftHead.getRight();
				if (kropkaleft < imgright) {
					rightBubble.setVisibility(View.INVISIBLE);
					callin = true;
				} else
					callin = false;
				break;
			}
		}
		if (v.getId() == rightHead.getId()) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) rightHead
						.getLayoutParams();
				// Right-side counterpart of the left delta, kept through the right margin because
				// this head is anchored to the right.
				_xDeltaR = X + (lParams.rightMargin);
				animacjaprawolewo();
				break;
			case MotionEvent.ACTION_UP:
				leftHead.setVisibility(View.VISIBLE);
				leftSlider.setVisibility(View.VISIBLE);
				rightheadlayout.setMargins(Pmarginl, Pmarginu, Pmarginr, Pmargind);
				rightHead.setLayoutParams(rightheadlayout);
				rightSlider.getLayoutParams().width = sliderMinWidth;
				if (decline) {
					FlurryAgent.logEvent("Caller declined");
					try {
						vibrator.cancel();
						ringtone.stop();
					} catch (Exception e) {
					}
					NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					mNotificationManager.cancel(NotificationID);
					finish();
				}
				if (callin) startCall();
				break;
			case MotionEvent.ACTION_MOVE:
				leftBubble.setVisibility(View.VISIBLE);
				leftHead.setVisibility(View.INVISIBLE);
				leftSlider.setVisibility(View.INVISIBLE);
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rightHead
						.getLayoutParams();
				Display display = getWindowManager().getDefaultDisplay();
				int width = display.getWidth();
				// The new right margin is applied only while it plus the head's width stays below
				// the display width, keeping the head on screen.
				if ((width - ((-(X - _xDeltaR + layoutParams.width) + rightHead
						.getWidth()))) > 0) {
					layoutParams.rightMargin = -(X - _xDeltaR + layoutParams.width);
					rightSlider.getLayoutParams().width = -(X - _xDeltaR + layoutParams.width);
				}
				rightHead.setLayoutParams(layoutParams);
				int kropkaright = leftBubble.getRight();
				int imgleft = rightHead.getLeft();
				if (kropkaright > imgleft) {
					leftBubble.setVisibility(View.INVISIBLE);
					decline = true;
				} else
					decline = false;
				break;
			}
		}
		// Returning true consumes the DOWN event, which is needed to keep receiving MOVE and UP
		// for the same gesture.
		_root.invalidate();
		return true;
	}

	/**
	 * Runs when the right head is pressed: hides the left head and slider and shows the left
	 * bubble as the decline target.
	 */
	public void animacjaprawolewo() {
		leftSlider.setVisibility(View.INVISIBLE);
		Animation animation1 = AnimationUtils.loadAnimation(this,
				R.anim.right_left);
		leftHead.setAnimation(animation1);
		leftHead.setVisibility(View.INVISIBLE);
		leftBubble.setVisibility(View.VISIBLE);
	}

	/**
	 * Runs when the left head is pressed: hides the right head and slider and shows the right
	 * bubble as the answer target.
	 */
	public void animacjalewoprawo() {
		rightSlider.setVisibility(View.INVISIBLE);
		Animation animation2 = AnimationUtils.loadAnimation(this,
				R.anim.left_right);
		rightHead.setAnimation(animation2);
		rightHead.setVisibility(View.INVISIBLE);
		rightBubble.setVisibility(View.VISIBLE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(broadcastReceiver);
	}

	@Override
	protected void onStart() {
		// The analytics session is started here and ended in onStop, so it spans the time the
		// screen is visible.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		super.onStart();
	}

	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
}
