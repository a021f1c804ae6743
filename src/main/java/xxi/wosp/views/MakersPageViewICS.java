/*
 * Runs an animated, paged intro screen. A ViewPager's scroll callbacks drive the animation: hearts
 * cross-fade as a page indicator, and each page's logo, scrolling text, dash and info row slide,
 * scale and fade between pages. After construction, setViewPager registers this view as the
 * pager's page-change listener, setup shifts the page groups sideways until their scroll case
 * first moves them, and setOnStartClickListener wires the start button. Link and mail buttons go
 * through onClick to a confirmation dialog held in the alertPlay and lpDialog fields, whose OK
 * button hands off to another app. The SMS button opens the messaging app directly.
 */
package xxi.wosp.views;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import xxi.wosp.R;

/**
 * Acts both as the pager's page-change listener and as the click listener for its own buttons, so
 * all animation and navigation logic runs through the callbacks below.
 */
public class MakersPageViewICS extends RelativeLayout implements ViewPager.OnPageChangeListener, View.OnClickListener
{
	private ViewPager.OnPageChangeListener mListener;
	private ViewPager mViewPager;

	private int cachePosition;

	/**
	 * Indicator hearts, one per pager position from 0 to 4. Only the pair around the current
	 * scroll position changes alpha at any moment.
	 */
	private ImageView ivHeartOne, ivHeartTwo, ivHeartThree, ivHeartFour, ivHeartFive;
	/**
	 * Each numbered logo belongs to a group with the scroll view, info row and dash of the same
	 * number, and scrollLogo moves the members of a group together.
	 */
	private ImageView ivLogoOne, ivLogoTwo, ivLogoThree, ivLogoFour;
	private ScrollViewSwipeable tvScrollOne, tvScrollTwo, tvScrollThree, tvScrollFour;
	private LinearLayout llInfosTwo, llInfosOne, llInfosThree, llInfosFour;
	private ImageView ivDashTwo, ivDashOne, ivDashThree, ivDashFour;
	private TextView tvMeetPlayers, tvPoznaj;
	private TextView tvRate;
	private Button bPlaySms;
	private Button bGo;
	private Button bRate;
	
	private Button bInfo11, bInfo12, bInfo13, bInfo14;
	private Button bInfo21, bInfo22, bInfo23;
	private Button bInfo31, bInfo32, bInfo33;
	private Button bInfo41, bInfo42;

	private Context context;

	/**
	 * Shared between the dialog builders and their button listeners. Each showAlert or
	 * showAlertMail call replaces both fields with the newest dialog and its window attributes.
	 */
	private Dialog alertPlay;
	private WindowManager.LayoutParams lpDialog;

	/**
	 * Every constructor stores the context before calling prepare, because prepare needs it to
	 * inflate the layout, load the font asset and read the telephony service.
	 */
	public MakersPageViewICS(Context context)
	{
		super(context);
		this.context = context;
		prepare();
	}

	public MakersPageViewICS(Context context, int displayWidth)
	{
		super(context);
		this.context = context;
		prepare();
	}

	public MakersPageViewICS(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		prepare();
	}

	public MakersPageViewICS(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
		prepare();
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
	}

	private void prepare()
	{
		// Inflating with attachToRoot set to true makes the layout's views children of this
		// layout, which lets the findViewById calls below search this view directly.
		LayoutInflater.from(context).inflate(R.layout.one_page_indicator, this, true);

		// Views init
		ivHeartOne = (ImageView) findViewById(R.id.ivHeartOne);
		ivHeartTwo = (ImageView) findViewById(R.id.ivHeartTwo);
		ivHeartThree = (ImageView) findViewById(R.id.ivHeartThree);
		ivHeartFour = (ImageView) findViewById(R.id.ivHeartFour);
		ivHeartFive = (ImageView) findViewById(R.id.ivHeartFive);
		ivLogoOne = (ImageView) findViewById(R.id.ivLogoOne);
		ivLogoOne.setImageResource(R.drawable.logo_wosp);
		ivLogoTwo = (ImageView) findViewById(R.id.ivLogoTwo);
		ivLogoTwo.setImageResource(R.drawable.logo_play);
		ivLogoThree = (ImageView) findViewById(R.id.ivLogoThree);
		ivLogoThree.setImageResource(R.drawable.logo_coco);
		ivLogoFour = (ImageView) findViewById(R.id.ivLogoFour);
		ivLogoFour.setImageResource(R.drawable.niby_nasze_logo);
		tvScrollOne = (ScrollViewSwipeable) findViewById(R.id.tvScrollOne);
		tvScrollTwo = (ScrollViewSwipeable) findViewById(R.id.tvScrollTwo);
		tvScrollThree = (ScrollViewSwipeable) findViewById(R.id.tvScrollThree);
		tvScrollFour = (ScrollViewSwipeable) findViewById(R.id.tvScrollFour);
		llInfosTwo = (LinearLayout) findViewById(R.id.llIfnosTwo);
		llInfosOne = (LinearLayout) findViewById(R.id.llIfnosOne);
		llInfosThree = (LinearLayout) findViewById(R.id.llIfnosThree);
		llInfosFour = (LinearLayout) findViewById(R.id.llIfnosFour);
		ivDashTwo = (ImageView) findViewById(R.id.ivDashTwo);
		ivDashOne = (ImageView) findViewById(R.id.ivDashOne);
		ivDashThree = (ImageView) findViewById(R.id.ivDashThree);
		ivDashFour = (ImageView) findViewById(R.id.ivDashFour);
		
		// buttony onclick
		bPlaySms = (Button) findViewById(R.id.bPlaySend);
		// All link, mail, SMS and rate buttons share this view as their listener, and onClick
		// tells them apart by view id. The start button is not registered here;
		// setOnStartClickListener supplies its listener.
		bPlaySms.setOnClickListener(this);
		
		bInfo11 = (Button) findViewById(R.id.bInfo11);
		bInfo11.setOnClickListener(this);
		
		bInfo12 = (Button) findViewById(R.id.bInfo12);
		bInfo12.setOnClickListener(this);
		
		bInfo13 = (Button) findViewById(R.id.bInfo13);
		bInfo13.setOnClickListener(this);
		
		bInfo14 = (Button) findViewById(R.id.bInfo14);
		bInfo14.setOnClickListener(this);
		
		bInfo21 = (Button) findViewById(R.id.bInfo21);
		bInfo21.setOnClickListener(this);
		
		bInfo22 = (Button) findViewById(R.id.bInfo22);
		bInfo22.setOnClickListener(this);
		
		bInfo23 = (Button) findViewById(R.id.bInfo23);
		bInfo23.setOnClickListener(this);
		
		bInfo31 = (Button) findViewById(R.id.bInfo31);
		bInfo31.setOnClickListener(this);
		
		bInfo32 = (Button) findViewById(R.id.bInfo32);
		bInfo32.setOnClickListener(this);
		
		bInfo33 = (Button) findViewById(R.id.bInfo33);
		bInfo33.setOnClickListener(this);
		
		bInfo41 = (Button) findViewById(R.id.bInfo41);
		bInfo41.setOnClickListener(this);
		
		bInfo42 = (Button) findViewById(R.id.bInfo42);
		bInfo42.setOnClickListener(this);

		// Font family
		tvMeetPlayers = (TextView) findViewById(R.id.tvMeetPlayers);
		// One typeface instance is shared by the title and the SMS button.
		Typeface font = Typeface.createFromAsset(context.getAssets(), "bebasneue.otf");
		tvMeetPlayers.setTypeface(font);
		bPlaySms.setTypeface(font);
		tvPoznaj = (TextView) findViewById(R.id.tvPoznaj);
		bGo = (Button) findViewById(R.id.bGo);
		tvRate = (TextView) findViewById(R.id.tvRateIt);
		bRate = (Button) findViewById(R.id.bRate);
		bRate.setOnClickListener(this);

		// Init views
		ivHeartOne.setAlpha(1f);
		ivHeartTwo.setAlpha(0f);
		ivHeartThree.setAlpha(0f);
		ivHeartFour.setAlpha(0f);
		ivHeartFive.setAlpha(0f);
		
		TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The network operator string holds the MCC in its first three characters and the MNC in
		// the rest. An empty or null value skips the check and leaves the SMS button's visibility
		// as the layout defines it.
		String networkOperator = tel.getNetworkOperator();
		if (networkOperator != null && !networkOperator.equals(""))
		{
			String mcc = networkOperator.substring(0, 3);
			String mnc = networkOperator.substring(3);
			
			Log.v("MNC", mnc);
			
			// Nothing here hides the SMS button. It is only made visible when the MNC part equals
			// "06".
			if (mnc.equals("06"))
			{
				bPlaySms.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The caller supplies the start button's behaviour, so this class never handles clicks on bGo
	 * itself.
	 */
	public void setOnStartClickListener(OnClickListener start)
	{
		bGo.setOnClickListener(start);
	}

	/**
	 * Shifts every logo group right by w pixels. Each group stays shifted until the scrollLogo
	 * case that animates it first overwrites its translationX; for example, group four keeps the
	 * offset until position 3 is scrolled.
	 */
	public void setup(int w)
	{
		ivLogoOne.setTranslationX(w);
		ivLogoTwo.setTranslationX(w);
		ivLogoThree.setTranslationX(w);
		ivLogoFour.setTranslationX(w);
		tvScrollOne.setTranslationX(w);
		tvScrollTwo.setTranslationX(w);
		tvScrollThree.setTranslationX(w);
		tvScrollFour.setTranslationX(w);
		llInfosTwo.setTranslationX(w);
		ivDashTwo.setTranslationX(w);
		llInfosOne.setTranslationX(w);
		ivDashOne.setTranslationX(w);
		llInfosThree.setTranslationX(w);
		ivDashThree.setTranslationX(w);
		llInfosFour.setTranslationX(w);
		ivDashFour.setTranslationX(w);
	}

	/**
	 * Calling this again with the same pager does nothing. Switching pagers clears this listener
	 * from the previous pager before the adapter check. A pager without an adapter is rejected
	 * with IllegalStateException.
	 */
	public void setViewPager(ViewPager view)
	{
		if (mViewPager == view)
		{
			return;
		}
		if (mViewPager != null)
		{
			mViewPager.setOnPageChangeListener(null);
		}
		if (view.getAdapter() == null)
		{
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}

		mViewPager = view;
		// From here on, onPageScrolled receives every scroll frame, and those frames are the only
		// thing that drives the animations.
		mViewPager.setOnPageChangeListener(this);
		invalidate();
	}

	@Override
	public void onPageScrollStateChanged(int scrollState)
	{
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
		scrollHearts(position, positionOffset);
		scrollLogo(position, positionOffset);
	}

	@Override
	public void onPageSelected(int position)
	{
	}

	/**
	 * Cross-fades the heart at the current position into the next one. For example, position 1
	 * with offset 0.25 gives heart two alpha 0.75 and heart three alpha 0.25. Positions above 3
	 * match no case and change nothing.
	 */
	private void scrollHearts(int position, float positionOffset)
	{
		switch (position)
		{
		case 0:
			ivHeartOne.setAlpha(1 - positionOffset);
			ivHeartTwo.setAlpha(positionOffset);
			break;

		case 1:
			ivHeartTwo.setAlpha(1 - positionOffset);
			ivHeartThree.setAlpha(positionOffset);
			break;

		case 2:
			ivHeartThree.setAlpha(1 - positionOffset);
			ivHeartFour.setAlpha(positionOffset);
			break;
		case 3:
			ivHeartFour.setAlpha(1 - positionOffset);
			ivHeartFive.setAlpha(positionOffset);
			break;

		}
	}

	/**
	 * Each case maps offset 0 to the starting pose and offset 1 to the ending pose of one page
	 * transition. The (int) casts truncate only the moving term, so results can be fractional. For
	 * example, a logo height of 101 at offset 0.5 in case 0 gives -222.2 + 111 = -111.2 pixels.
	 */
	private void scrollLogo(int position, float positionOffset)
	{
		switch (position)
		{
		case 0:
			// Pokaz pierwszego logo
			// Meet
			tvMeetPlayers.setTranslationX(-(int) (tvMeetPlayers.getWidth() * positionOffset));
			// The title moves left by its width times the offset and up by 1.5 times that distance
			// while growing from scale 1 to 3. At offset 0.5 with width 200 it is shifted -100,
			// -150 at scale 2.
			tvMeetPlayers.setTranslationY(-(int) (tvMeetPlayers.getWidth() * positionOffset * 1.5));
			tvMeetPlayers.setScaleX(1 + 2 * positionOffset);
			tvMeetPlayers.setScaleY(1 + 2 * positionOffset);
			// Poznaj
			tvPoznaj.setTranslationX(-(int) (tvPoznaj.getWidth() * positionOffset * 2f));
			tvPoznaj.setScaleX(1 + 0.8f * positionOffset);
			tvPoznaj.setScaleY(1 + 0.8f * positionOffset);
			// Go
			bGo.setTranslationX(-(int) (tvPoznaj.getWidth() * positionOffset * 2f));
			bGo.setScaleX(1 + 0.8f * positionOffset);
			bGo.setScaleY(1 + 0.8f * positionOffset);
			// Rate It
			tvRate.setTranslationX(-(int) (tvMeetPlayers.getWidth() * positionOffset));
			tvRate.setTranslationY((int) (tvMeetPlayers.getWidth() * positionOffset * 1.5));
			tvRate.setScaleX(1 + 2 * positionOffset);
			tvRate.setScaleY(1 + 2 * positionOffset);
			// Rate Button
			bRate.setTranslationX(-(int) (tvMeetPlayers.getWidth() * positionOffset));
			bRate.setTranslationY((int) (tvMeetPlayers.getWidth() * positionOffset * 1.5));
			bRate.setScaleX(1 + 2 * positionOffset);
			bRate.setScaleY(1 + 2 * positionOffset);
			// Pierwsze logo
			ivLogoOne.setTranslationX(getPixels(40) - (int) (getPixels(40) * positionOffset));
			ivLogoOne.setTranslationY(-(ivLogoOne.getHeight() * 2.2f)
					+ (int) (ivLogoOne.getHeight() * 2.2f * positionOffset));
			ivLogoOne.setScaleX(0.5f + (0.5f * positionOffset));
			ivLogoOne.setScaleY(0.5f + (0.5f * positionOffset));
			// Scroll one
			tvScrollOne.setTranslationX(getPixels(40) - (int) (getPixels(40) * positionOffset));
			tvScrollOne.setTranslationY(-(tvScrollOne.getHeight() * 1.6f)
					+ (int) (tvScrollOne.getHeight() * 1.6f * positionOffset));
			tvScrollOne.setScaleX(0.5f + (0.5f * positionOffset));
			tvScrollOne.setScaleY(0.5f + (0.5f * positionOffset));
			tvScrollOne.setAlpha(positionOffset);
			ivDashOne.setTranslationX(getPixels(40) - (int) (getPixels(40) * positionOffset));
			// The dash and info row come from below by the same 2.2 logo heights, mirroring the
			// logo's drop from above.
			ivDashOne.setTranslationY(ivLogoOne.getHeight() * 2.2f
					- (int) ((ivLogoOne.getHeight() * 2.2f) * positionOffset));
			ivDashOne.setScaleX(0.5f + (0.5f * positionOffset));
			ivDashOne.setScaleY(0.5f + (0.5f * positionOffset));
			// Infos
			llInfosOne.setTranslationX(getPixels(40) - (int) (getPixels(40) * positionOffset));
			llInfosOne.setTranslationY(ivLogoOne.getHeight() * 2.2f
					- (int) ((ivLogoOne.getHeight() * 2.2f) * positionOffset));
			llInfosOne.setScaleX(0.5f + (0.5f * positionOffset));
			llInfosOne.setScaleY(0.5f + (0.5f * positionOffset));

			break;

		case 1:
			// Animacja znikniecia pierwszego logo
			ivLogoOne.setTranslationX(-(int) (ivLogoOne.getWidth() * positionOffset * 2f));
			tvScrollOne.setTranslationX(-(int) (ivLogoOne.getWidth() * positionOffset * 2f));
			tvScrollOne.setAlpha(1 - positionOffset);
			llInfosOne.setTranslationX(-(int) (ivLogoOne.getWidth() * positionOffset * 2f));
			ivDashOne.setTranslationX(-(int) (ivLogoOne.getWidth() * positionOffset * 2f));

			// The second logo drops from 2.5 heights above. Its scroll text slides in from one
			// logo width to the right while shrinking from scale 2 to 1 and fading in; at offset
			// 0.5 it is at scale 1.5 and alpha 0.5.
			ivLogoTwo.setTranslationY(-(ivLogoTwo.getHeight() * 2.5f)
					+ (int) (ivLogoTwo.getHeight() * 2.5f * positionOffset));
			ivLogoTwo.setTranslationX(getPixels(1) - (int) (getPixels(1) * positionOffset));
			tvScrollTwo.setTranslationX(ivLogoTwo.getWidth() - (int) (ivLogoTwo.getWidth() * positionOffset));
			tvScrollTwo.setAlpha(positionOffset);
			tvScrollTwo.setScaleX(2 - positionOffset);
			tvScrollTwo.setScaleY(2 - positionOffset);
			// Below alpha 0.05 the text is made INVISIBLE, which stops it drawing and taking touch
			// events. It becomes VISIBLE again as soon as the alpha rises past that limit.
			if (tvScrollTwo.getAlpha() < 0.05f)
			{
				tvScrollTwo.setVisibility(View.INVISIBLE);
			}
			else
			{
				tvScrollTwo.setVisibility(View.VISIBLE);
			}
			ivDashTwo.setTranslationX(ivLogoTwo.getWidth() - (int) (ivLogoTwo.getWidth() * positionOffset));
			llInfosTwo.setTranslationX(getPixels(1) - (int) (getPixels(1) * positionOffset));
			llInfosTwo.setTranslationY(ivLogoTwo.getHeight() * 2.5f
					- (int) ((ivLogoTwo.getHeight() * 2.5f) * positionOffset));
			break;

		case 2:
			// Drugie logo odjezdza w gore
			ivLogoTwo.setTranslationY(-(ivLogoTwo.getHeight() * 2.5f * positionOffset));
			ivLogoTwo.setTranslationX(getPixels(1) - (int) (getPixels(1) * positionOffset));
			tvScrollTwo.setTranslationX(-(int) (ivLogoTwo.getWidth() * positionOffset));
			tvScrollTwo.setAlpha((1 - positionOffset));
			tvScrollTwo.setScaleX(1 + positionOffset);
			tvScrollTwo.setScaleY(1 + positionOffset);
			// Same alpha threshold as in case 1, applied while the text fades out.
			if (tvScrollTwo.getAlpha() < 0.05f)
			{
				tvScrollTwo.setVisibility(View.INVISIBLE);
			}
			else
			{
				tvScrollTwo.setVisibility(View.VISIBLE);
			}
			ivDashTwo.setTranslationX(-(int) (ivLogoTwo.getWidth() * positionOffset));
			llInfosTwo.setTranslationX(getPixels(1) - (int) (getPixels(1) * positionOffset));
			llInfosTwo.setTranslationY((int) ((ivLogoTwo.getHeight() * 2.5f) * positionOffset));

			// Przesuniecie trzeciego logo z prawej do centrum z gory
			ivLogoThree.setTranslationX(ivLogoThree.getWidth()
					- (int) (ivLogoThree.getWidth() * positionOffset));
			ivLogoThree.setTranslationY(-(ivLogoThree.getHeight() * 2.5f)
					+ (int) (ivLogoThree.getHeight() * 2.5f * positionOffset));
			tvScrollThree.setTranslationX((ivLogoThree.getWidth() * 2f)
					- (int) ((ivLogoThree.getWidth() * 2f) * positionOffset));
			tvScrollThree.setAlpha(1f);
			ivDashThree.setTranslationX((ivLogoThree.getWidth() * 2f)
					- (int) ((ivLogoThree.getWidth() * 2f) * positionOffset));
			llInfosThree.setTranslationX(ivLogoThree.getWidth()
					- (int) (ivLogoThree.getWidth() * positionOffset));
			llInfosThree.setTranslationY(ivLogoThree.getHeight() * 2.5f
					- (int) ((ivLogoThree.getHeight() * 2.5f) * positionOffset));
			break;

		case 3:
			// Trzecie logo odjezdza w lewo i w gore
			ivLogoThree.setTranslationY(-(ivLogoThree.getHeight() * 2.5f * positionOffset));
			ivLogoThree.setTranslationX(-ivLogoThree.getWidth() * positionOffset);
			tvScrollThree.setTranslationX(-(int) (tvScrollThree.getWidth() * 2.0 * positionOffset));
			tvScrollThree.setAlpha(1f);
			ivDashThree.setTranslationX(-(int) (ivLogoThree.getWidth() * 2.0 * positionOffset));
			llInfosThree.setTranslationY(ivLogoThree.getHeight() * 2.5f * positionOffset);
			llInfosThree.setTranslationX(-ivLogoThree.getWidth() * positionOffset);

			// Przesuniecie czwartego logo
			ivLogoFour.setTranslationX(ivLogoFour.getWidth() - (int) (ivLogoFour.getWidth() * positionOffset));
			ivLogoFour.setTranslationY(-(ivLogoFour.getHeight() * 1.5f)
					+ (int) (ivLogoFour.getHeight() * 1.5f * positionOffset));
			ivLogoFour.setScaleX(2 - positionOffset);
			ivLogoFour.setScaleY(2 - positionOffset);
			tvScrollFour.setTranslationX((ivLogoFour.getWidth() * 1.2f)
					- (int) ((ivLogoFour.getWidth() * 1.2f) * positionOffset));
			tvScrollFour.setScaleX(1.5f - 0.5f * positionOffset);
			tvScrollFour.setScaleY(1.5f - 0.5f * positionOffset);
			ivDashFour.setTranslationX((ivLogoFour.getWidth() * 2f)
					- (int) ((ivLogoFour.getWidth() * 2f) * positionOffset));
			llInfosFour.setTranslationX(ivLogoFour.getWidth() - (int) (ivLogoFour.getWidth() * positionOffset));
			llInfosFour
					.setTranslationY(ivLogoFour.getHeight() * 1.5f
							- (int) ((ivLogoFour.getHeight() * 1.5f) * positionOffset));
			llInfosFour.setScaleX(2 - positionOffset);
			llInfosFour.setScaleY(2 - positionOffset);

			break;
		}
		// Holds the last position that reached scrollLogo. This class only writes it.
		cachePosition = position;
	}

	/**
	 * Converts density-independent pixels to device pixels and truncates the result. On a display
	 * with density 2.0, 40 dp gives 80 px.
	 */
	public int getPixels(int dipValue)
	{
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, getResources().getDisplayMetrics());
	}

	@Override
	public void onClick(View v)
	{
		// Link buttons go to showAlert and mail buttons to showAlertMail. The rate button opens
		// this package's store page through the same link dialog.
		switch (v.getId())
		{
		case R.id.bInfo11:
			showAlert("http://www.charity.example/final");
			break;
			
		case R.id.bInfo12:
			showAlert("http://www.facebook.com/charitypage");
			break;
	
		case R.id.bInfo13:
			showAlert("http://plus.google.com/+CharityPage/posts");
			break;
		
		case R.id.bInfo14:
			showAlert("http://nk.pl/charitypage");
			break;
			
		case R.id.bInfo21:
			showAlert("http://www.operator.example/promo");
			break;
			
		case R.id.bInfo22:
			showAlert("http://www.facebook.com/operatorpage");
			break;
			
		case R.id.bInfo23:
			showAlert("https://plus.google.com/100000000000000000000/posts");
			break;
			
		case R.id.bInfo31:
			showAlert("http://studio-one.example/");
			break;
			
		case R.id.bInfo32:
			showAlert("http://www.facebook.com/studioonepage");
			break;
			
		case R.id.bInfo33:
			showAlertMail("hello@studio-one.example");
			break;
			
		case R.id.bInfo41:
			showAlert("http://studio-two.example/");
			break;
			
		case R.id.bInfo42:
			showAlertMail("office@studio-two.example");
			break;
			
		case R.id.bPlaySend:
			// sms:8070 body: tak
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + 8070));
			i.putExtra("sms_body", "TAK");
			try
			{
				context.startActivity(i);

			}
			catch (ActivityNotFoundException ex)
			{
				Toast.makeText(context, "There are no sms client installed.", Toast.LENGTH_SHORT).show();
			}
			break;
			
		case R.id.bRate:
			showAlert("https://play.google.com/store/apps/details?id=xxi.wosp");
			break;
		}
	}

	/**
	 * Builds a fresh confirmation dialog on each call. When OK is pressed, the given URL is opened
	 * with ACTION_VIEW after the dialog closes.
	 */
	private void showAlert(final String url)
	{
		LayoutInflater factory = LayoutInflater.from(context);
		final View textEntryView = factory.inflate(R.layout.play_dialog, null);

		Typeface font = Typeface.createFromAsset(context.getAssets(), "bebasneue.otf");

		TextView tvPlayTitle = (TextView) textEntryView.findViewById(R.id.tvPlayTitle);
		TextView tvPlayDesc = (TextView) textEntryView.findViewById(R.id.tvPlayDesc);

		tvPlayTitle.setText("WYCHODZISZ?");
		tvPlayTitle.setTypeface(font);
		tvPlayDesc.setText("Za chwilę wyjdziesz z aplikacji i zostaniesz przeniesiony do innej.\nBędzie tu nudno bez Ciebie, więc wracaj szybko");

		Button bPlayCancel = (Button) textEntryView.findViewById(R.id.bPlayCancel);
		bPlayCancel.setText("WOLĘ ZOSTAĆ");
		bPlayCancel.setTypeface(font);
		Button bPlayOk = (Button) textEntryView.findViewById(R.id.bPlayOk);
		bPlayOk.setText("TAK");
		bPlayOk.setTypeface(font);

		// The listeners read alertPlay and lpDialog only when clicked. Both fields are assigned
		// further down, before show, so a click always finds them set.
		bPlayCancel.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				alertPlay.cancel();
			}
		});

		bPlayOk.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				// Swaps to a fade-out animation before cancelling, so leaving through OK fades the
				// dialog out instead of playing the drop-out animation.
				lpDialog.windowAnimations = R.style.FadeInFadeOutDialogAnimation;
				alertPlay.getWindow().setAttributes(lpDialog);
				alertPlay.cancel();
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				context.startActivity(intent);
			}
		});
		alertPlay = new Dialog(context, R.style.MyDialogTheme);
		alertPlay.setContentView(textEntryView);
		lpDialog = alertPlay.getWindow().getAttributes();

		// API levels below 11 get a separate animation style; newer ones get the drop-out style.
		if (Build.VERSION.SDK_INT < 11)
		{
			lpDialog.windowAnimations = R.style.FadeInDropOutPreICSDialogAnimation;
		}
		else
		{
			lpDialog.windowAnimations = R.style.FadeInDropOutDialogAnimation;
		}
		alertPlay.getWindow().setAttributes(lpDialog);
		alertPlay.show();
	}
	
	/**
	 * Uses the same dialog as showAlert, but OK starts a mail intent addressed to the given
	 * address instead of opening a link.
	 */
	private void showAlertMail(final String mail)
	{
		LayoutInflater factory = LayoutInflater.from(context);
		final View textEntryView = factory.inflate(R.layout.play_dialog, null);

		Typeface font = Typeface.createFromAsset(context.getAssets(), "bebasneue.otf");

		TextView tvPlayTitle = (TextView) textEntryView.findViewById(R.id.tvPlayTitle);
		TextView tvPlayDesc = (TextView) textEntryView.findViewById(R.id.tvPlayDesc);

		tvPlayTitle.setText("WYCHODZISZ?");
		tvPlayTitle.setTypeface(font);
		tvPlayDesc.setText("Za chwilę wyjdziesz z aplikacji i zostaniesz przeniesiony do innej.\nBędzie tu nudno bez Ciebie, więc wracaj szybko");

		Button bPlayCancel = (Button) textEntryView.findViewById(R.id.bPlayCancel);
		bPlayCancel.setText("WOLĘ ZOSTAĆ");
		bPlayCancel.setTypeface(font);
		Button bPlayOk = (Button) textEntryView.findViewById(R.id.bPlayOk);
		bPlayOk.setText("TAK");
		bPlayOk.setTypeface(font);

		bPlayCancel.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				alertPlay.cancel();
			}
		});

		bPlayOk.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				lpDialog.windowAnimations = R.style.FadeInFadeOutDialogAnimation;
				alertPlay.getWindow().setAttributes(lpDialog);
				alertPlay.cancel();
				
				// The message/rfc822 type and the chooser let the user pick a mail app. The
				// recipient has to go in as a String array because EXTRA_EMAIL expects one.
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("message/rfc822");
				i.putExtra(Intent.EXTRA_EMAIL, new String[] { mail });
				i.putExtra(Intent.EXTRA_SUBJECT, "Siema!");
				try
				{
					context.startActivity(Intent.createChooser(i, "Send mail..."));
				}
				catch (ActivityNotFoundException ex)
				{
					Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
				}
			}
		});
		alertPlay = new Dialog(context, R.style.MyDialogTheme);
		alertPlay.setContentView(textEntryView);
		lpDialog = alertPlay.getWindow().getAttributes();

		if (Build.VERSION.SDK_INT < 11)
		{
			lpDialog.windowAnimations = R.style.FadeInDropOutPreICSDialogAnimation;
		}
		else
		{
			lpDialog.windowAnimations = R.style.FadeInDropOutDialogAnimation;
		}
		alertPlay.getWindow().setAttributes(lpDialog);
		alertPlay.show();
	}
}
