/*
 * A custom RelativeLayout that draws an animated overlay for a ViewPager and turns button taps
 * into outgoing links. prepare inflates the layout and wires every button, setup parks the page
 * content off to the right, and setViewPager registers this view for page-scroll callbacks. Each
 * onPageScrolled call drives two effects from the same position and offset. scrollHearts
 * cross-fades one heart per page, and scrollLogo slides, lifts and scales the logos, dashes and
 * info sections for the page pair being crossed. Taps open a confirmation Dialog before leaving
 * the app; its instance and window attributes are kept in fields shared by both dialog builders
 * and their button listeners.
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
import android.util.AttributeSet;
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

import com.nineoldandroids.view.animation.AnimatorProxy;

import xxi.wosp.R;

/**
 * Acts as its own page-change listener and click listener, so all pager callbacks and button taps
 * arrive at this one object.
 */
public class MakersPageView extends RelativeLayout implements
		ViewPager.OnPageChangeListener, View.OnClickListener {
	/**
	 * Listener for monitoring events about pages changing.
	 */

	private ViewPager.OnPageChangeListener mListener;
	/**
	 * Pager this view follows; it is null until setViewPager runs, and the bGo handler needs it to
	 * be set.
	 */
	private ViewPager mViewPager;

	private ScrollViewSwipeable tvScrollOne, tvScrollTwo, tvScrollThree,
			tvScrollFour;
	private LinearLayout llInfosOne, llInfosTwo, llInfosThree, llInfosFour;

	private ImageView ivHeartOne, ivHeartTwo, ivHeartThree, ivHeartFour,
			ivHeartFive;
	private ImageView ivLogoOne, ivLogoTwo, ivLogoThree, ivLogoFour;
	private ImageView ivDashOne, ivDashTwo, ivDashThree, ivDashFour;

	private Button bInfo11, bInfo21, bInfo31, bInfo41, bInfo12, bInfo22,
			bInfo32, bInfo42, bInfo13, bInfo23, bInfo33, bInfo14;
	private TextView tvMeetPlayers, tvPoznaj, tvRate;
	private Button bGo, bRate;

	/**
	 * Context given to the constructor; used for inflation, assets, toasts and starting
	 * activities.
	 */
	private Context context;
	
	/**
	 * Most recently built dialog; the OK and cancel listeners read this field when clicked, not
	 * when created, so they act on whichever dialog was built last.
	 */
	private Dialog alertPlay;
	/**
	 * Window attributes of alertPlay; changes to them take effect only after being passed back
	 * through setAttributes.
	 */
	private WindowManager.LayoutParams lpDialog;

	/**
	 * Every constructor stores the context before calling prepare, because prepare inflates
	 * through that field.
	 */
	public MakersPageView(Context context) {
		super(context);
		this.context = context;
		prepare();
	}

	public MakersPageView(Context context, int displayWidth) {
		super(context);
		this.context = context;
		prepare();
	}

	public MakersPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		prepare();
	}

	public MakersPageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		prepare();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	/**
	 * Builds the view tree once per instance; no field is usable until this has run.
	 */
	private void prepare() {
		// Attaching the inflated layout to this view lets the findViewById calls below search it
		// directly.
		LayoutInflater.from(context).inflate(R.layout.one_page_indicator, this,
				true);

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

		// Every info button and bGo and bRate share this view as listener; onClick tells them
		// apart by view id.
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

		tvMeetPlayers = (TextView) findViewById(R.id.tvMeetPlayers);
		// The typeface is loaded from the assets folder again on each call, here and in both
		// dialog builders.
		Typeface font = Typeface.createFromAsset(context.getAssets(),
				"bebasneue.otf");
		tvMeetPlayers.setTypeface(font);

		tvPoznaj = (TextView) findViewById(R.id.tvPoznaj);

		bGo = (Button) findViewById(R.id.bGo);
		bGo.setClickable(true);
		bGo.setOnClickListener(this);
		
		tvRate = (TextView) findViewById(R.id.tvRateIt);
		
		bRate = (Button) findViewById(R.id.bRate);
		bRate.setOnClickListener(this);

		// Start state for the hearts: only the first is opaque (alpha 255), matching page 0 before
		// any scroll.
		ivHeartOne.setAlpha(255);
		ivHeartTwo.setAlpha(0);
		ivHeartThree.setAlpha(0);
		ivHeartFour.setAlpha(0);
		ivHeartFive.setAlpha(0);

	}

	/**
	 * Shifts the logos, scroll views, info sections and dashes right by width pixels, so they
	 * start outside the visible area. scrollLogo later sets absolute translations, so once a page
	 * pair has been scrolled its views no longer depend on this value.
	 */
	public void setup(int width) {

		AnimatorProxy.wrap(ivLogoOne).setTranslationX(width);
		AnimatorProxy.wrap(ivLogoTwo).setTranslationX(width);
		AnimatorProxy.wrap(ivLogoThree).setTranslationX(width);
		AnimatorProxy.wrap(ivLogoFour).setTranslationX(width);
		AnimatorProxy.wrap(tvScrollOne).setTranslationX(width);
		AnimatorProxy.wrap(tvScrollTwo).setTranslationX(width);
		AnimatorProxy.wrap(tvScrollThree).setTranslationX(width);
		AnimatorProxy.wrap(tvScrollFour).setTranslationX(width);
		AnimatorProxy.wrap(llInfosTwo).setTranslationX(width);
		AnimatorProxy.wrap(ivDashTwo).setTranslationX(width);
		AnimatorProxy.wrap(llInfosOne).setTranslationX(width);
		AnimatorProxy.wrap(ivDashOne).setTranslationX(width);
		AnimatorProxy.wrap(llInfosThree).setTranslationX(width);
		AnimatorProxy.wrap(ivDashThree).setTranslationX(width);
		AnimatorProxy.wrap(llInfosFour).setTranslationX(width);
		AnimatorProxy.wrap(ivDashFour).setTranslationX(width);

	}

	/**
	 * Passing the pager that is already attached changes nothing.
	 */
	public void setViewPager(ViewPager view) {
		if (mViewPager != view) {
			// The old pager stops notifying this view, so two pagers never drive the same
			// animation.
			if (mViewPager != null) {
				mViewPager.setOnPageChangeListener(null);
			}
			// The pager must already have an adapter, otherwise IllegalStateException is thrown
			// and the pager is not stored.
			if (view.getAdapter() == null) {
				throw new IllegalStateException(
						"ViewPager does not have adapter instance.");
			}

			mViewPager = view;
			// From now on each scroll of the pager calls onPageScrolled here.
			mViewPager.setOnPageChangeListener(this);
			invalidate();

		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	/**
	 * position is the page at the left of the current scroll and positionOffset is how far, from 0
	 * to 1, the next page has moved in; both effects below use this pair.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		scrollHearts(position, positionOffset);
		scrollLogo(position, positionOffset);
	}

	@Override
	public void onPageSelected(int position) {

	}

	/**
	 * Hearts are numbered one past the page: while scrolling from page p to p+1, heart p+1 fades
	 * out while heart p+2 fades in. Example: position 1, offset 0.4 gives heart two 255 - 102 =
	 * 153 and heart three 102. Positions above 3 fall to default and leave all alphas unchanged.
	 */
	private void scrollHearts(int position, float positionOffset) {
		switch (position) {
		case 0:

			// The cast truncates the product before subtracting, so the two alphas of a pair
			// always add up to exactly 255.
			ivHeartOne.setAlpha(255 - (int) (255 * positionOffset));
			ivHeartTwo.setAlpha((int) (255 * positionOffset));
			break;

		case 1:

			ivHeartTwo.setAlpha(255 - (int) (255 * positionOffset));
			ivHeartThree.setAlpha((int) (255 * positionOffset));
			break;

		case 2:

			ivHeartThree.setAlpha(255 - (int) (255 * positionOffset));
			ivHeartFour.setAlpha((int) (255 * positionOffset));
			break;

		case 3:

			ivHeartFour.setAlpha(255 - (int) (255 * positionOffset));
			ivHeartFive.setAlpha((int) (255 * positionOffset));
			break;

		default:

			break;

		}

		return;
	}

	/**
	 * Each case moves views between their start and end values by linear interpolation on
	 * positionOffset. Views of the page being left go from 0 to an offset, and views of the page
	 * coming in go from an offset to 0. Positions above 3 change nothing.
	 */
	private void scrollLogo(int position, float positionOffset) {
		switch (position) {
		case 0:
			// tv meet players
			AnimatorProxy.wrap(tvMeetPlayers).setTranslationX(
					-(int) (tvMeetPlayers.getWidth() * positionOffset));
			// At offset 1 the title has moved left by its own width and up by 1.5 times its width
			// while growing to three times its size (1 + 2 * 1).
			AnimatorProxy.wrap(tvMeetPlayers).setTranslationY(
					-(int) (tvMeetPlayers.getWidth() * positionOffset * 1.5));
			AnimatorProxy.wrap(tvMeetPlayers).setScaleX(
					1 + 2 * positionOffset);
			AnimatorProxy.wrap(tvMeetPlayers).setScaleY(
					1 + 2 * positionOffset);
			// tvPoznaj
			AnimatorProxy.wrap(tvPoznaj).setTranslationX(
					-(int) (tvPoznaj.getWidth() * positionOffset * 2));
			AnimatorProxy.wrap(tvPoznaj).setScaleX(
					1 + 0.8f * positionOffset);
			AnimatorProxy.wrap(tvPoznaj).setScaleY(
					1 + 0.8f * positionOffset);
			// tvPoznaj w okołku
			AnimatorProxy.wrap(bGo).setTranslationX(
					-(int) (tvPoznaj.getWidth() * positionOffset * 2));
			AnimatorProxy.wrap(bGo).setScaleX(
					1 + 0.8f * positionOffset);
			AnimatorProxy.wrap(bGo).setScaleY(
					1 + 0.8f * positionOffset);
			
			// tvOceń w Google Play
			AnimatorProxy.wrap(tvRate).setTranslationX(
					-(int) (tvMeetPlayers.getWidth() * positionOffset));
			// The rate text and bRate use the title width too but move down rather than up, so
			// they leave toward the bottom of the screen.
			AnimatorProxy.wrap(tvRate).setTranslationY(
					(int) (tvMeetPlayers.getWidth() * positionOffset * 1.5));
			AnimatorProxy.wrap(tvRate).setScaleX(
					1 + 2 * positionOffset);
			AnimatorProxy.wrap(tvRate).setScaleY(
					1 + 2 * positionOffset);
			
			// bRate
			AnimatorProxy.wrap(bRate).setTranslationX(
					-(int) (tvMeetPlayers.getWidth() * positionOffset));
			AnimatorProxy.wrap(bRate).setTranslationY(
					(int) (tvMeetPlayers.getWidth() * positionOffset * 1.5));
			AnimatorProxy.wrap(bRate).setScaleX(
					1 + 2 * positionOffset);
			AnimatorProxy.wrap(bRate).setScaleY(
					1 + 2 * positionOffset);

			// first logo
			AnimatorProxy
					.wrap(ivLogoOne)
					.setTranslationX(
							getPixels(40)
									- (int) (getPixels(40) * positionOffset));
			// With a logo height of 100 px and offset 0.5 this gives -220 + 110 = -110, halfway
			// between the start of 2.2 heights above and the resting place.
			AnimatorProxy.wrap(ivLogoOne).setTranslationY(
					-(ivLogoOne.getHeight() * 2.2f)
							+ (int) (ivLogoOne.getHeight() * 2.2f * positionOffset));
			// Logo, dash and first section grow from half size at offset 0 to full size at offset
			// 1 while their X shift of 40 dp shrinks to zero.
			AnimatorProxy.wrap(ivLogoOne).setScaleX(
					0.5f + 0.5f * positionOffset);
			AnimatorProxy.wrap(ivLogoOne).setScaleY(
					0.5f + 0.5f * positionOffset);

			// road
			AnimatorProxy
					.wrap(ivDashOne)
					.setTranslationX(
							getPixels(40)
									- (int) (getPixels(40) * positionOffset));
			// Dash and section start 2.2 logo heights below and rise while the logo drops, so the
			// group meets in the middle.
			AnimatorProxy.wrap(ivDashOne).setTranslationY(
					ivLogoOne.getHeight() * 2.2f
							- (int) (ivLogoOne.getHeight() * 2.2f * positionOffset));

			AnimatorProxy.wrap(ivDashOne).setScaleX(
					0.5f + 0.5f * positionOffset);
			AnimatorProxy.wrap(ivDashOne).setScaleY(
					0.5f + 0.5f * positionOffset);

			// first section
			AnimatorProxy
					.wrap(llInfosOne)
					.setTranslationX(
							getPixels(40)
									- (int) (getPixels(40) * positionOffset));
			AnimatorProxy.wrap(llInfosOne).setTranslationY(
					ivLogoOne.getHeight() * 2.2f
							- (int) (ivLogoOne.getHeight() * 2.2f * positionOffset));

			AnimatorProxy.wrap(llInfosOne).setScaleX(
					0.5f + 0.5f * positionOffset);
			AnimatorProxy.wrap(llInfosOne).setScaleY(
					0.5f + 0.5f * positionOffset);

			break;

		// Page one to two: the first group leaves to the left by twice the first logo's width
		// while the second logo drops in from 2.5 heights above.
		case 1:

			// first logo
			AnimatorProxy
					.wrap(ivLogoOne)
					.setTranslationX(
							-(int) (ivLogoOne.getWidth() * positionOffset * 2));

			// first section
			AnimatorProxy
					.wrap(llInfosOne)
					.setTranslationX(
							-(int) (ivLogoOne.getWidth() * positionOffset * 2));

			// road
			AnimatorProxy
					.wrap(ivDashOne)
					.setTranslationX(
							-(int) (ivLogoOne.getWidth() * positionOffset * 2));

			// second logo
			AnimatorProxy.wrap(ivLogoTwo).setTranslationY(
					-(ivLogoTwo.getHeight() * 2.5f)
							+ (int) (ivLogoTwo.getHeight() * 2.5f * positionOffset));
			// getPixels(1) is a one-dp start shift, so the second logo and its section enter
			// almost without horizontal motion.
			AnimatorProxy
					.wrap(ivLogoTwo)
					.setTranslationX(
							getPixels(1)
									- (int) (getPixels(1) * positionOffset));

			// dash two
			AnimatorProxy
					.wrap(ivDashTwo)
					.setTranslationX(
							ivLogoTwo.getWidth()
									- (int) (ivLogoTwo.getWidth() * positionOffset));

			// second section
			AnimatorProxy
					.wrap(llInfosTwo)
					.setTranslationX(
							getPixels(1)
									- (int) (getPixels(1) * positionOffset));
			// The second section rises from 2.5 logo heights below into place, mirroring the
			// logo's fall.
			AnimatorProxy
					.wrap(llInfosTwo)
					.setTranslationY(
							ivLogoTwo.getHeight()
									* 2.5f
									- (int) (ivLogoTwo.getHeight() * 2.5f * positionOffset));

			break;

		// Page two to three: logo two leaves upward and its section downward, while the third
		// group enters from the right and from above or below.
		case 2:
			// logo two
			AnimatorProxy.wrap(ivLogoTwo).setTranslationY(
					-(ivLogoTwo.getHeight() * 2.5f * positionOffset));
			// Same formula as in case 1 for the same view, so logo two's X is continuous where the
			// two cases meet.
			AnimatorProxy
					.wrap(ivLogoTwo)
					.setTranslationX(
							getPixels(1)
									- (int) (getPixels(1) * positionOffset));

			// dash two
			AnimatorProxy.wrap(ivDashTwo).setTranslationX(
					-(int) (ivLogoTwo.getWidth() * positionOffset));

			// sekcja
			AnimatorProxy
					.wrap(llInfosTwo)
					.setTranslationX(
							getPixels(1)
									- (int) (getPixels(1) * positionOffset));
			// At offset 0 the section is back at 0, where case 1 left it at offset 1, so the
			// hand-over has no jump.
			AnimatorProxy.wrap(llInfosTwo).setTranslationY(
					(int) (ivLogoTwo.getHeight() * 2.5f * positionOffset));

			// Logo three
			AnimatorProxy.wrap(ivLogoThree).setTranslationX(
					ivLogoThree.getWidth()
							- (int) (ivLogoThree.getWidth() * positionOffset));
			// Logo three also enters from 2.5 heights above while sliding in from one width to the
			// right; its dash starts two widths to the right.
			AnimatorProxy.wrap(ivLogoThree).setTranslationY(
					-(ivLogoThree.getHeight() * 2.5f)
							+ (int) (ivLogoThree.getHeight() * 2.5f * positionOffset));

			// dash three
			AnimatorProxy
					.wrap(ivDashThree)
					.setTranslationX(
							ivLogoThree.getWidth() * 2
									- (int) (ivLogoThree.getWidth() * 2 * positionOffset));

			// sekcja three

			AnimatorProxy
					.wrap(llInfosThree)
					.setTranslationX(
							ivLogoThree.getWidth()
									- (int) (ivLogoThree.getWidth() * positionOffset));
			AnimatorProxy
					.wrap(llInfosThree)
					.setTranslationY(
							ivLogoThree.getHeight()
									* 2.5f
									- (int) (ivLogoThree.getHeight() * 2.5f * positionOffset));

			break;

		// Page three to four: the third group leaves left and up or down, and the fourth logo
		// enters from the right and above.
		case 3:
			// Logo three
			AnimatorProxy.wrap(ivLogoThree).setTranslationY(
					-(ivLogoThree.getHeight() * 2.5f * positionOffset));
			// Not cast to int, unlike most other terms, so this translation moves in fractional
			// pixels.
			AnimatorProxy.wrap(ivLogoThree).setTranslationX(
					-ivLogoThree.getWidth() * positionOffset);

			// dash three
			AnimatorProxy.wrap(ivDashThree).setTranslationX(
					-(int) (ivLogoThree.getWidth() * 2.0 * positionOffset));

			// sekcja three
			AnimatorProxy.wrap(llInfosThree).setTranslationY(
					ivLogoThree.getHeight() * 2.5f * positionOffset);
			AnimatorProxy.wrap(llInfosThree).setTranslationX(
					-ivLogoThree.getWidth() * positionOffset);

			// logo four
			AnimatorProxy.wrap(ivLogoFour).setTranslationX(
					ivLogoFour.getWidth()
							- (int) (ivLogoFour.getWidth() * positionOffset));
			// Logo four comes from 1.5 heights above, less than the 2.5 used for logos two and
			// three.
			AnimatorProxy.wrap(ivLogoFour).setTranslationY(
					-(ivLogoFour.getHeight() * 1.5f)
							+ (int) (ivLogoFour.getHeight() * 1.5f * positionOffset));

			// The fourth logo and section shrink from double size at offset 0 to normal size at
			// offset 1.
			AnimatorProxy.wrap(ivLogoFour).setScaleX(2f - positionOffset);
			AnimatorProxy.wrap(ivLogoFour).setScaleY(2f - positionOffset);

			// dash four
			AnimatorProxy
					.wrap(ivDashFour)
					.setTranslationX(
							ivLogoFour.getWidth() * 2
									- (int) (ivLogoFour.getWidth() * 2 * positionOffset));

			// sekcja four
			AnimatorProxy
					.wrap(llInfosFour)
					.setTranslationX(
							ivLogoFour.getWidth()
									- (int) (ivLogoFour.getWidth() * positionOffset));
			AnimatorProxy
					.wrap(llInfosFour)
					.setTranslationY(
							ivLogoFour.getHeight()
									* 1.5f
									- (int) (ivLogoFour.getHeight() * 1.5f * positionOffset));

			// Animate the scale
			AnimatorProxy.wrap(llInfosFour).setScaleX(2f - positionOffset);
			AnimatorProxy.wrap(llInfosFour).setScaleY(2f - positionOffset);

			break;

		default:

			break;

		}
	}

	/**
	 * Converts density-independent pixels to screen pixels for the current display, truncating the
	 * result. Example: 40 dp at density 2.0 gives 80 px, and 1 dp at density 1.5 gives 1 px.
	 */
	public int getPixels(int dipValue) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dipValue, getResources().getDisplayMetrics());
	}

	/**
	 * Each info button opens a confirmation dialog for a web link or a mail address. bGo moves the
	 * pager, and bRate confirms before opening the app's store page.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {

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
			showAlert("http://www.sponsor.example/promo");
			break;
		case R.id.bInfo22:
			showAlert("http://www.facebook.com/sponsorpage");
			break;
		case R.id.bInfo23:
			showAlert("https://plus.google.com/+SponsorPage/posts");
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
			// Builds an SMS compose intent whose body extra holds the preset text; the catch shows
			// a toast when no activity can take it.
			Intent i = new Intent(Intent.ACTION_VIEW,
					Uri.parse("sms:8070"));
			i.putExtra("sms_body", "TAK");
			try {
				context.startActivity(i);
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(context,
						"There are no sms client installed.",
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.bGo:
			// Animated jump to page 1; relies on setViewPager having been called, since mViewPager
			// is null before that.
			mViewPager.setCurrentItem(1, true);
			break;
		case R.id.bRate:
			showAlert("https://play.google.com/store/apps/details?id=xxi.wosp");
			break;

		}

	}

	/**
	 * Builds a fresh confirmation dialog on each call and stores it in alertPlay and lpDialog; OK
	 * opens url with ACTION_VIEW and cancel just closes.
	 */
	private void showAlert(final String url) {
		// A null parent is passed because the Dialog becomes the view's container below.
		View textEntryView = LayoutInflater.from(context).inflate(
				R.layout.play_dialog, null);

		Typeface font = Typeface.createFromAsset(context.getAssets(),
				"bebasneue.otf");

		TextView tvPlayTitle = (TextView) textEntryView
				.findViewById(R.id.tvPlayTitle);
		TextView tvPlayDesc = (TextView) textEntryView
				.findViewById(R.id.tvPlayDesc);

		tvPlayTitle.setText("WYCHODZISZ?");
		tvPlayTitle.setTypeface(font);
		tvPlayDesc
				.setText("Za chwilę wyjdziesz z aplikacji i zostaniesz przeniesiony do innej.\nBędzie tu nudno bez Ciebie, więc wracaj szybko");

		Button bPlayCancel = (Button) textEntryView
				.findViewById(R.id.bPlayCancel);
		bPlayCancel.setText("WOLĘ ZOSTAĆ");
		bPlayCancel.setTypeface(font);

		Button bPlayOk = (Button) textEntryView.findViewById(R.id.bPlayOk);
		bPlayOk.setText("TAK");
		bPlayOk.setTypeface(font);

		// The listeners are created before alertPlay is assigned, which is why they reach the
		// dialog through the field.
		bPlayCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				alertPlay.cancel();
			}
		});

		bPlayOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The window animation is switched to a fade-out before cancel, so the dialog
				// fades away instead of playing the drop-out animation set when it opened.
				lpDialog.windowAnimations = R.style.FadeInFadeOutDialogAnimation;
				alertPlay.getWindow().setAttributes(lpDialog);
				alertPlay.cancel();
				
				// This intent is started without a try/catch.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				context.startActivity(intent);
				
			}
		});

		// The dialog is created only after its content view is fully configured, then given that
		// view.
		alertPlay = new Dialog(context, R.style.MyDialogTheme);
		alertPlay.setContentView(textEntryView);

		// The attributes are changed and then written back with setAttributes so the open
		// animation takes effect.
		lpDialog = alertPlay.getWindow().getAttributes();
		// API levels below 11 get a separate animation style.
		if (Build.VERSION.SDK_INT < 11) {
			lpDialog.windowAnimations = R.style.FadeInDropOutPreICSDialogAnimation;
		} else {
			lpDialog.windowAnimations = R.style.FadeInDropOutDialogAnimation;
		}
		alertPlay.getWindow().setAttributes(lpDialog);

		alertPlay.show();

	}
	
	/**
	 * Same dialog as showAlert, except that OK starts a mail message instead of opening a link.
	 */
	private void showAlertMail(final String mail) {
		View textEntryView = LayoutInflater.from(context).inflate(
				R.layout.play_dialog, null);

		Typeface font = Typeface.createFromAsset(context.getAssets(),
				"bebasneue.otf");

		TextView tvPlayTitle = (TextView) textEntryView
				.findViewById(R.id.tvPlayTitle);
		TextView tvPlayDesc = (TextView) textEntryView
				.findViewById(R.id.tvPlayDesc);

		tvPlayTitle.setText("WYCHODZISZ?");
		tvPlayTitle.setTypeface(font);
		tvPlayDesc
				.setText("Za chwilę wyjdziesz z aplikacji i zostaniesz przeniesiony do innej.\nBędzie tu nudno bez Ciebie, więc wracaj szybko");

		Button bPlayCancel = (Button) textEntryView
				.findViewById(R.id.bPlayCancel);
		bPlayCancel.setText("WOLĘ ZOSTAĆ");
		bPlayCancel.setTypeface(font);

		Button bPlayOk = (Button) textEntryView.findViewById(R.id.bPlayOk);
		bPlayOk.setText("TAK");
		bPlayOk.setTypeface(font);

		bPlayCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				alertPlay.cancel();
			}
		});

		// Like showAlert, this OK handler switches to the fade-out animation, cancels, and then
		// leaves the app.
		bPlayOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				lpDialog.windowAnimations = R.style.FadeInFadeOutDialogAnimation;
				alertPlay.getWindow().setAttributes(lpDialog);
				alertPlay.cancel();
				
				// The message/rfc822 type limits the chooser to apps that can handle mail.
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("message/rfc822");
				// EXTRA_EMAIL takes an array of addresses; here it holds just the one passed in.
				i.putExtra(Intent.EXTRA_EMAIL, new String[] { mail });
				i.putExtra(Intent.EXTRA_SUBJECT, "Siema!");
				try {
				    // Wrapping the intent in a chooser lets the user pick an app;
				    // ActivityNotFoundException is caught and reported with a toast.
				    context.startActivity(Intent.createChooser(i, "Send mail..."));
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(context,
							"There are no email clients installed.",
							Toast.LENGTH_SHORT).show();
				}
				
			}
		});

		// This overwrites alertPlay, so any dialog built earlier is no longer reachable through
		// the field.
		alertPlay = new Dialog(context, R.style.MyDialogTheme);
		alertPlay.setContentView(textEntryView);

		lpDialog = alertPlay.getWindow().getAttributes();
		if (Build.VERSION.SDK_INT < 11) {
			lpDialog.windowAnimations = R.style.FadeInDropOutPreICSDialogAnimation;
		} else {
			lpDialog.windowAnimations = R.style.FadeInDropOutDialogAnimation;
		}
		alertPlay.getWindow().setAttributes(lpDialog);

		alertPlay.show();

	}
}
