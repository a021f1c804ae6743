/*
 * Shows an incoming-call screen over the lock screen and starts ringing and vibrating based on the
 * ringer settings. It also posts a notification that opens AndroidSonyPickUp. The user answers by
 * dragging the left head right past the right bubble, or declines by dragging the right head left
 * past the left bubble. onTouch sets the callin and decline flags while the finger moves and acts
 * on them only when it lifts. A receiver registered for Android2x.BROADCAST_URI can close or
 * silence the screen. onCreate must run initButtons and initSounds before touches or broadcasts
 * use their fields.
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;

import xxi.wosp.R;

public class AndroidSony extends Activity implements View.OnTouchListener {

	// =================================================================
	// GUI
	private ImageView rightHead;
	private ImageView rightBubble;
	private ImageView leftHead;
	private ImageView leftBubble;

	private LinearLayout kreski_czerwone;
	private LinearLayout kreski_zielone;

	private ImageView zagiecieL;
	private ImageView zagiecieP;

	private RelativeLayout.LayoutParams leftheadlayout;
	private RelativeLayout.LayoutParams rightheadlayout;

	/**
	 * Left head margins (top, bottom, left, right) read from the layout before any drag, so
	 * ACTION_UP can snap the head back. The drag edits the params object in place, so these
	 * integers are the only copy of the start position.
	 */
	private int Lmarginu;
	private int Lmargind;
	private int Lmarginl;
	private int Lmarginr;

	/**
	 * The same saved margins for the right head.
	 */
	private int Pmarginu;
	private int Pmargind;
	private int Pmarginl;
	private int Pmarginr;

	// =================================================================
	// zmienne

	private int _xDeltaL;
	/**
	 * For the right head this is rightMargin plus the raw X at touch down, not an offset from the
	 * left margin.
	 */
	private int _xDeltaR;
	private ViewGroup _root;
	/**
	 * Recomputed on every left-head move and read on ACTION_UP, so dragging back before lifting
	 * clears an answer.
	 */
	private boolean callin;
	/**
	 * Set only by right-head moves and read on ACTION_UP in either branch, so a decline ends the
	 * screen.
	 */
	private boolean decline;

	/**
	 * Notification posted in initNotification and cancelled on decline; onBackPressed cancels
	 * Android2x.NotificationID instead.
	 */
	public static int NotificationID = 33335;

	public static String BROADCAST_URI = "pl.zoy.owsiakofon";

	/**
	 * Boolean extra that stops vibration and ringtone when a broadcast carries it.
	 */
	public static String vibra = "vibra";

	/**
	 * Boolean extra that finishes this activity when a broadcast carries it.
	 */
	public static String call = "callin";

	/**
	 * Put as true on the intent the notification opens.
	 */
	public static String Notify = "notify";

	// =================================================================
	// Dzwięki i wibracje

	private Vibrator vibrator;
	private Ringtone ringtone;

	// =================================================================

	void initSounds() {
		try {
			vibrator = (Vibrator) getSystemService(android.content.Context.VIBRATOR_SERVICE);
			AudioManager managerAu = (AudioManager) getSystemService(android.content.Context.AUDIO_SERVICE);
			// The ringer vibrate setting chooses the case. OFF gives no vibration, ONLY_SILENT
			// vibrates only in vibrate ringer mode, and ON always vibrates.
			int vibraval = managerAu.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
			switch (vibraval) {
			case AudioManager.VIBRATE_SETTING_OFF:
				break;
			case AudioManager.VIBRATE_SETTING_ONLY_SILENT:
				int ringermode = managerAu.getRingerMode();
				if (ringermode == AudioManager.RINGER_MODE_VIBRATE) {
					int dot = 200;
					int dash = 500;
					int short_gap = 200;
					int medium_gap = 500;
					int long_gap = 1000;
					// Starts at once, then three 200 ms pulses, three 500 ms pulses and three 200
					// ms pulses, with 200 ms gaps inside groups, 500 ms between groups and 1000 ms
					// at the end. That totals 5900 ms, played once because repeat is -1.
					long[] pattern = { 0, dot, short_gap, dot, short_gap, dot,
							medium_gap, dash, short_gap, dash, short_gap, dash,
							medium_gap, dot, short_gap, dot, short_gap, dot, long_gap };
					vibrator.vibrate(pattern, -1);
				}
				break;
			case AudioManager.VIBRATE_SETTING_ON:
				int dot = 200;
				int dash = 500;
				int short_gap = 200;
				int medium_gap = 500;
				int long_gap = 1000;
				long[] pattern = { 0, dot, short_gap, dot, short_gap, dot, medium_gap, dash,
						short_gap, dash, short_gap, dash, medium_gap, dot, short_gap, dot,
						short_gap, dot, long_gap };
				vibrator.vibrate(pattern, -1);
				break;
			}
			// The ringtone plays in every vibrate case. Any exception is swallowed and can leave
			// ringtone null, and the later stop and play calls sit in try blocks.
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
			ringtone.play();

		} catch (Exception e) {
		}
	}

	// =================================================================

	@Override
	protected void onStart()
	{
		// The analytics session runs from onStart to onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		super.onStart();
	}
	@Override
	protected void onStop()
	{
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initButtons needs the inflated layout. initSounds must run before anything calls stop on
		// the ringtone or cancel on the vibrator.
		setContentView(R.layout.androidxperia);
		_root = (ViewGroup) findViewById(R.id.root);
		initButtons();
		initSounds();
		unlockScreen();
		initNotification();
		registerReceiver(broadcastReceiver, new IntentFilter(Android2x.BROADCAST_URI));
	}

	private void unlockScreen() {
		// Shows the window over the keyguard, dismisses a non-secure keyguard, and turns the
		// screen on and keeps it on while ringing.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private void receivedIntent(Intent intent) {
		try {
			// The finish does not return early, so a single intent can both close the screen and
			// silence it.
			boolean signal = intent.getBooleanExtra(call, false);
			if (signal == true) {
				finish();
			}
			signal = intent.getBooleanExtra(vibra, false);
			if (signal == true) {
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

	void initNotification() {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		int icon = android.R.drawable.ic_menu_call;
		CharSequence tickerText = getResources().getString(R.string.Jerzy);
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);
		// FLAG_ONLY_ALERT_ONCE keeps a repost under the same ID from alerting again.
		notification.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_ONLY_ALERT_ONCE;

		Context context = getApplicationContext();
		CharSequence contentTitle = tickerText;
		CharSequence contentText = getResources().getString(R.string.Polaczenie);
		Intent notificationIntent = new Intent(this, AndroidSonyPickUp.class);
		// Expects the launching intent to carry extras and passes first_use on to
		// AndroidSonyPickUp.
		boolean firstuse = getIntent().getExtras().getBoolean("first_use", false);
		notificationIntent.putExtra("first_use", firstuse);
		notificationIntent.putExtra(Notify, true);
		notificationIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		// setFlags replaces all earlier flags, so the write-grant flag added above is lost and
		// must be added again below.
		notificationIntent
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		// FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent, so the current
		// first_use value is the one delivered.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		mNotificationManager.notify(NotificationID, notification);
	}

	public void initButtons() {

		leftHead = (ImageView) findViewById(R.id.imgvL);
		rightBubble = (ImageView) findViewById(R.id.kropkaP);
		// Captured from the inflated layout, before any touch can move the head.
		leftheadlayout = (RelativeLayout.LayoutParams) leftHead.getLayoutParams();
		Lmarginu = leftheadlayout.topMargin;
		Lmargind = leftheadlayout.bottomMargin;
		Lmarginl = leftheadlayout.leftMargin;
		Lmarginr = leftheadlayout.rightMargin;

		leftHead.setOnTouchListener(this);

		rightHead = (ImageView) findViewById(R.id.imgvP);
		leftBubble = (ImageView) findViewById(R.id.kropkaL);
		rightheadlayout = (RelativeLayout.LayoutParams) rightHead.getLayoutParams();
		Pmarginu = rightheadlayout.topMargin;
		Pmargind = rightheadlayout.bottomMargin;
		Pmarginl = rightheadlayout.leftMargin;
		Pmarginr = rightheadlayout.rightMargin;
		rightHead.setOnTouchListener(this);

		kreski_czerwone = (LinearLayout) findViewById(R.id.kropyczerwony);
		kreski_zielone = (LinearLayout) findViewById(R.id.kropyzielony);

		zagiecieL = (ImageView) findViewById(R.id.lewybord);
		zagiecieP = (ImageView) findViewById(R.id.prawybord);
	}

	/**
	 * Silences both alerts, hands first_use to AndroidSonyPickUp and closes this screen. It leaves
	 * the notification posted.
	 */
	public void startCall() {
		try {
			ringtone.stop();
			vibrator.cancel();
		} catch (Exception e) {
		}
		boolean firstuse = getIntent().getExtras().getBoolean("first_use", false);
		Intent intent = new Intent(this, AndroidSonyPickUp.class);
		intent.putExtra("first_use", firstuse);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Raw screen X is used because the touched view moves during the drag and view-relative X
		// would shift with it.
		final int X = (int) event.getRawX();
		if (v.getId() == leftHead.getId()) {

			// While the left head is touched, the right side goes back to its resting look.
			rightBubble.setVisibility(View.INVISIBLE);
			kreski_zielone.setVisibility(View.INVISIBLE);
			zagiecieP.setImageResource(R.drawable.sony_prawy_plaski);
			zagiecieP.setVisibility(View.INVISIBLE);
			rightHead.setVisibility(View.VISIBLE);

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) leftHead
						.getLayoutParams();
				// Offset between finger and head edge. Touching at X=120 with leftMargin 20 gives
				// 100, and a later move to X=220 sets leftMargin to 120.
				_xDeltaL = X - lParams.leftMargin;
				break;
			case MotionEvent.ACTION_UP:
				// Snap back first, then act on whichever flag the last move left set.
				leftheadlayout.setMargins(Lmarginl, Lmarginu, Lmarginr, Lmargind);
				leftHead.setLayoutParams(leftheadlayout);
				if (decline == true) {
					FlurryAgent.logEvent("Owsiak declined");
					final String ns = Context.NOTIFICATION_SERVICE;
					final NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
					mNotificationManager.cancel(NotificationID);
					finish();
				}
				if (callin == true) {
					this.startCall();
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				break;
			case MotionEvent.ACTION_POINTER_UP:
				break;
			case MotionEvent.ACTION_MOVE:

				rightBubble.setVisibility(View.VISIBLE);
				kreski_zielone.setVisibility(View.VISIBLE);
				zagiecieP.setImageResource(R.drawable.sony_lewy_border_odb_tlo_szare2);
				zagiecieP.setVisibility(View.VISIBLE);
				rightHead.setVisibility(View.INVISIBLE);

				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) leftHead
						.getLayoutParams();

				Display display = getWindowManager().getDefaultDisplay();
				int width = display.getWidth();
				// Moves only while the head's right edge stays within the screen width. With width
				// 480, head 100 wide and offset 100, X=470 moves the head (480-470=10>0) but X=490
				// does not (-10).
				if (width - (X - _xDeltaL + leftHead.getWidth()) > 0) {
					layoutParams.leftMargin = X - _xDeltaL;
					layoutParams.rightMargin = -250;
				}

				leftHead.setLayoutParams(layoutParams);

				int kropkaleft = rightBubble.getLeft();
				int imgright = leftHead.getRight();
				// Answering counts once the head's right edge passes the bubble's left edge.
				if (kropkaleft < imgright) {
					rightBubble.setVisibility(View.INVISIBLE);
					callin = true;
				} else {
					callin = false;
				}
				break;
			}
		}

		if (v.getId() == rightHead.getId()) {

			// Mirror of the left branch: reset the left side's visuals on every right-head event.
			leftBubble.setVisibility(View.INVISIBLE);
			kreski_czerwone.setVisibility(View.INVISIBLE);
			leftHead.setVisibility(View.VISIBLE);
			zagiecieL.setImageResource(R.drawable.sony_lewy_plaski);
			zagiecieL.setVisibility(View.INVISIBLE);

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) rightHead
						.getLayoutParams();
				// Tracing the move formula below, each pixel the finger moves left raises the new
				// rightMargin by one. With a stored value of 420, going from X=400 to X=300 adds
				// 100 to the margin.
				_xDeltaR = lParams.rightMargin + X;
				break;
			case MotionEvent.ACTION_UP:
				rightheadlayout.setMargins(Pmarginl, Pmarginu, Pmarginr, Pmargind);
				rightHead.setLayoutParams(rightheadlayout);
				if (decline == true) {
					FlurryAgent.logEvent("Owsiak declined");
					final String ns = Context.NOTIFICATION_SERVICE;
					final NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
					mNotificationManager.cancel(NotificationID);
					finish();
				}
				if (callin == true) {
					this.startCall();
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				break;
			case MotionEvent.ACTION_POINTER_UP:
				break;
			case MotionEvent.ACTION_MOVE:

				leftBubble.setVisibility(View.VISIBLE);
				kreski_czerwone.setVisibility(View.VISIBLE);
				zagiecieL.setImageResource(R.drawable.sony_prawy_odrz_tlo_szare2);
				zagiecieL.setVisibility(View.VISIBLE);
				leftHead.setVisibility(View.INVISIBLE);
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rightHead
						.getLayoutParams();

				Display display = getWindowManager().getDefaultDisplay();
				int width = display.getWidth();
				// Moves only while the margin plus head width stays within the screen width.
				if (width - (-(X - _xDeltaR + layoutParams.width) + rightHead.getWidth()) > 0) {
					layoutParams.rightMargin = -(X - _xDeltaR + layoutParams.width);
				}

				rightHead.setLayoutParams(layoutParams);

				int kropkaright = leftBubble.getRight();
				int imgleft = rightHead.getLeft();
				// Declining counts once the head's left edge passes the left bubble's right edge.
				if (kropkaright > imgleft) {
					leftBubble.setVisibility(View.INVISIBLE);
					decline = true;
				} else {
					decline = false;
				}
				break;
			}
		}
		// Returning true consumes the touch, so this view keeps receiving the MOVE and UP events
		// of the drag.
		_root.invalidate();
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			// Only the ringtone stops when the activity pauses, and onResume plays it again; the
			// vibration is left running.
			ringtone.stop();
		} catch (Exception e) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			ringtone.play();
		} catch (Exception e) {
		}
	}

	@Override
	public void onBackPressed() {
		final String ns = Context.NOTIFICATION_SERVICE;
		final NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		// Back closes the screen without answering and cancels the notification under Android2x's
		// ID.
		mNotificationManager.cancel(Android2x.NotificationID);
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(broadcastReceiver);
	}
}
