/*
 * Runs the home screen, which shows a map of volunteers and a QR scanner behind two animated wing
 * images that slide between them. onCreateView binds the views and must run before
 * onActivityCreated, which borrows the activity's shared PolarisMapView and starts the Parse
 * volunteer query. That query fills the Model, and drawPins turns the Model into clustered,
 * age-coloured annotations. onResume opens the camera and onPause releases it; while the scanner
 * is showing, preview frames go to ZBar. A code that passes the hash check is reported to a Parse
 * cloud function with the current location, a pin is dropped, and ReCog or a thank-you dialog may
 * follow.
 */
package xxi.wosp.gui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sybevo.polaris.Annotation;
import com.sybevo.polaris.MapCalloutView;
import com.sybevo.polaris.MapViewUtils;
import com.sybevo.polaris.PolarisMapView;
import com.sybevo.polaris.PolarisMapView.OnAnnotationSelectionChangedListener;
import com.sybevo.polaris.PolarisMapView.OnZoomListener;
import com.sybevo.polaris.cluster.ClusterConfig;
import com.sybevo.polaris.cluster.ClusterSpot;
import com.sybevo.polaris.cluster.Clusterer;
import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.Projection;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQuery.CachePolicy;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import xxi.wosp.R;
import xxi.wosp.model.Model;
import xxi.wosp.model.Volunteer;
import xxi.wosp.phone.ReCog;
import xxi.wosp.qrcode.CameraPreview;
import xxi.wosp.tools.AnimationHelper;
import xxi.wosp.tools.AnimationHelper.OnAnimationFinish;
import xxi.wosp.tools.AnimationHelper.OnAnimationFinishOnly;
import xxi.wosp.tools.AnimationHelper.OnAnimationHalf;
import xxi.wosp.tools.AnimationHelper.OnAnimationOpen;
import xxi.wosp.tools.GrabIt;

/**
 * The five navigation buttons all share this fragment as their click listener, and onClick
 * dispatches on the view id.
 */
public class HomeFragment extends Fragment implements OnClickListener {
	private Button bMap;
	private Button bCounter;
	private Button bNews;
	private Button bCamera;
	private Button bMakers;
	private RelativeLayout rlCamera;
	private RelativeLayout rlQRReader;
	private RelativeLayout rlRoot;
	private RelativeLayout rlMapContainer;
	private RelativeLayout rlInsideRosette;
	private ImageView ivTopWing;
	private ImageView ivBottomWing;
	private ImageView ivCameraLabel;
	private ImageView ivRosette;
	private ImageView ivFakeMap;
	/**
	 * Set to 95% of the screen width by the one-shot layout listener. Half of it is the travel
	 * distance for every wing animation, so it is 0 until the first layout pass has run.
	 */
	private int widthRosette;
	private AnimationHelper animationHelper;
	private PolarisMapView mapView;
	/**
	 * Reset to true by releaseCamera. It makes the first scanner reveal after each camera open
	 * skip the manual preview restart in the finish callback.
	 */
	private boolean firstTime = true;
	/**
	 * True once the current time is past the fixed start time parsed in onActivityCreated. It
	 * gates everything that happens after a scan in animateDropPin and in the GPS dialog.
	 */
	private boolean isTime = false;
	/**
	 * In the bCamera handler this picks between a full animate toggle (true) and animateOpen
	 * (false). The half callbacks set it false and the finish or open callbacks set it true.
	 */
	private boolean wingsOpen = false;
	/**
	 * Set by drawPins once mClusterer exists. Until then loadMapData ignores zoom changes, because
	 * there is nothing to cluster yet.
	 */
	private boolean init = false;
	/**
	 * Cleared when bMap is tapped, so late query results and refresh tasks stop overwriting the
	 * shared map's annotations. It is set true again in onActivityCreated.
	 */
	private boolean isHomeFragment = true;
	static {
		// Loads the native iconv library when the class is first initialised, which is before any
		// ImageScanner is constructed in onActivityCreated.
		System.loadLibrary("iconv");
	}

	/**
	 * Created and given density 3 on both axes in onActivityCreated. It is used only by previewCb.
	 */
	private ImageScanner scanner;

	private Camera mCamera;
	private CameraPreview mPreview;
	private Handler autoFocusHandler;
	/**
	 * The unclustered annotation list. loadMapData shows it directly when the zoom level is above
	 * 19.
	 */
	private ArrayList<Annotation> annotations;
	private Clusterer mClusterer;
	private boolean mUseClustering = true;
	private Model model;
	private Volunteer volunteer;
	private String volunteerId;
	private Dialog alertPlay;
	private WindowManager.LayoutParams lpDialog;
	/**
	 * Kept as a field so onPause can cancel a query that is still running.
	 */
	private ParseQuery query;
	/**
	 * Mirrors the SHOW preference in the JurekValue file. Once it is cleared, later scans show the
	 * thank-you dialog instead of launching ReCog.
	 */
	private boolean showJurek = true;
	/**
	 * Mirrors the FIRSTTIMEJUREK preference. It decides whether the first ReCog launch gets
	 * first_use=true.
	 */
	private boolean firstTimeJurek = true;
	private boolean barcodeScanned = false;
	/**
	 * Checked by doAutoFocus so that the one-second focus loop stops once the preview is stopped
	 * or released.
	 */
	private boolean previewing = true;
	/**
	 * Holds the last RefreshClasterTask so onPause can cancel it.
	 */
	private AsyncTask refreshTask;
	// Kept so onResume can hand it back to the map after onPause took it away.
	private OnZoomListener zoomListener;

	/**
	 * Wires the views bound in onCreateView to the shared map, fonts, scanner and listeners, then
	 * starts loading volunteers. It must run after onCreateView, because every view field it
	 * touches is assigned there.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Date now = new Date();
		Date start = null;
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm");
		try {
			start = formatter.parse("2013-01-13 00:01");
		} catch (java.text.ParseException e) {
			e.printStackTrace();
		}
		// If the literal fails to parse, start stays null. Otherwise isTime is true only strictly
		// after that minute.
		if (now.getTime() > start.getTime()) {
			isTime = true;
		} else {
			isTime = false;
		}
		// onCreateView always sets the closed-wing graphics, so if this instance already recorded
		// open wings, the open graphics are put back and the wings are hidden.
		if (wingsOpen) {
			ivTopWing.setVisibility(View.GONE);
			ivBottomWing.setVisibility(View.GONE);
			ivTopWing.setBackgroundResource(R.drawable.glowna_bramka_01);
			ivBottomWing.setBackgroundResource(R.drawable.glowna_bramka_02);
			ivCameraLabel.setImageResource(R.drawable.button_kolo_camera);
		}

		model = Model.getInstance();

		FlurryAgent.logEvent("In Main");
		final SharedPreferences sharedPreferences = getActivity()
				.getSharedPreferences("JurekValue", Context.MODE_PRIVATE);
		showJurek = sharedPreferences.getBoolean("SHOW", true);
		firstTimeJurek = sharedPreferences.getBoolean("FIRSTTIMEJUREK", true);
		// The map view belongs to MainActivity and is shared between fragments. An Android view
		// can have only one parent, so it is detached from any previous container before addView,
		// which would otherwise throw.
		mapView = ((MainActivity) getActivity()).getMapView();
		ViewGroup parentView = (ViewGroup) mapView.getParent();
		// If mapView has parent remove it
		if (parentView != null) {
			parentView.removeView(mapView);
		}
		rlMapContainer.addView(mapView);
		animationHelper = new AnimationHelper();
		Typeface font;
		font = Typeface.createFromAsset(getActivity().getAssets(),
				"bebasneue.otf");
		bMap.setTypeface(font);
		bCounter.setTypeface(font);
		bNews.setTypeface(font);
		autoFocusHandler = new Handler();
		scanner = new ImageScanner();
		// Symbology 0 applies the setting to the scanner as a whole. Density 3 is set on both axes
		// before any frame is scanned.
		scanner.setConfig(0, Config.X_DENSITY, 3);
		scanner.setConfig(0, Config.Y_DENSITY, 3);

		// Clears any annotations left by another fragment until the volunteer query delivers data.
		mapView.setAnnotations(null, null);
		mapView.invalidate();
		mapView.setUserTrackingButtonEnabled(true);
		// On every zoom change the task swaps between clustered and raw annotations and closes any
		// open callout. The listener is also stored so onResume can reattach it.
		mapView.setOnZoomListener(zoomListener = new OnZoomListener() {

			@Override
			public void onZoomChanged(PolarisMapView zoomedMapView, int controllerZoom) {
				loadMapData(controllerZoom);
				mapView.dissmissCallout();

			}
		});
		mapView.setOnAnnotationSelectionChangedListener(new OnAnnotationSelectionChangedListener() {

			@Override
			public void onAnnotationSelected(PolarisMapView mapView,
					MapCalloutView calloutView, int positionInAnnotationList,
					Annotation annotation) {

			}

			@Override
			public void onAnnotationDeselected(PolarisMapView mapView,
					MapCalloutView calloutView, int positionInAnnotationList,
					Annotation annotation) {

			}

			@Override
			public void onAnnotationClicked(PolarisMapView mapView,
					MapCalloutView calloutView, int positionInAnnotationList,
					Annotation annotation) {
				// Hides the callout when an annotation is tapped.
				calloutView.setVisibility(View.GONE);
				Toast.makeText(getActivity(), "gone", Toast.LENGTH_SHORT)
						.show();
			}
		});
		isHomeFragment = true;

		// Loading is asynchronous, and pins appear only when the callback calls drawPins.
		getVolunteers();

	}

	/**
	 * Inflates the layout, binds every view field, registers this fragment for the five buttons
	 * and sets the closed-wing images. Final sizes are deferred to a global layout listener,
	 * because the display-dependent sizes are applied only after layout.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.home_fragment, container, false);
		bMap = (Button) root.findViewById(R.id.bMap);
		bMap.setOnClickListener(this);

		bCounter = (Button) root.findViewById(R.id.bCounter);
		bCounter.setOnClickListener(this);

		bNews = (Button) root.findViewById(R.id.bNews);
		bNews.setOnClickListener(this);

		bCamera = (Button) root.findViewById(R.id.bCamera);
		bCamera.setOnClickListener(this);

		rlCamera = (RelativeLayout) root.findViewById(R.id.rlCamera);

		bMakers = (Button) root.findViewById(R.id.bMakers);
		bMakers.setOnClickListener(this);

		ivTopWing = (ImageView) root.findViewById(R.id.ivTopWing);
		ivBottomWing = (ImageView) root.findViewById(R.id.ivBottomWing);
		ivTopWing.setBackgroundResource(R.drawable.glowna_bramka_03);
		ivBottomWing.setBackgroundResource(R.drawable.glowna_bramka_04);

		ivCameraLabel = (ImageView) root.findViewById(R.id.ivCameraLabel);
		ivCameraLabel.setImageResource(R.drawable.button_kolo_mapa);

		ivRosette = (ImageView) root.findViewById(R.id.ivRosette);
		rlInsideRosette = (RelativeLayout) root
				.findViewById(R.id.rlInsideRosette);

		rlRoot = (RelativeLayout) root.findViewById(R.id.root);

		ViewTreeObserver vto = rlRoot.getViewTreeObserver();
		// Sizes the rosette from the screen width: height = width × 1.54. For a 480×800 screen the
		// height is 739, which fits, so the camera block's top margin becomes 470 (width × 0.98).
		// For 800×1200 the height is 1232 > 1200, so the bitmap is scaled to 800×1232 and cropped
		// to 1200 − 25dp + 30dp high.
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				Display display = getActivity().getWindowManager()
						.getDefaultDisplay();
				int width = display.getWidth();
				int dispHeight = display.getHeight();
				int height = (int) (width * 1.54);
				if (height > dispHeight) {
					Bitmap bmRightWidth = BitmapFactory.decodeResource(
							getResources(), R.drawable.rozeta_02);
					Bitmap scaled;
					scaled = Bitmap.createScaledBitmap(bmRightWidth, width,
							height, false);
					// The crop height is the display height plus the difference between 30dp and
					// 25dp. It stays within the scaled bitmap only while that 5dp difference is
					// smaller than how far height exceeds dispHeight.
					Bitmap cropped = Bitmap.createBitmap(scaled, 0, 0, width,
							dispHeight - getPixels(25) + getPixels(30));
					Drawable d = new BitmapDrawable(getResources(), cropped);
					ivRosette.setBackgroundDrawable(d);

				}
				widthRosette = (int) (width * 0.95);
				ViewGroup.LayoutParams lp = ivRosette.getLayoutParams();
				lp.height = height;
				ivRosette.setLayoutParams(lp);
				lp = rlInsideRosette.getLayoutParams();
				lp.height = widthRosette;
				rlInsideRosette.setLayoutParams(lp);

				// The camera block is repositioned only when the full rosette fits. In the cropped
				// case its layout margin is left as inflated.
				if (height <= dispHeight) {
					RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) rlCamera
							.getLayoutParams();
					rlp.topMargin = (int) (width * 0.98);
					rlCamera.setLayoutParams(rlp);
				}
				ivRosette.requestLayout();
				rlInsideRosette.requestLayout();
				bCamera.requestLayout();
				// Unregisters after the first pass, so the sizing and bitmap decoding run only
				// once per view.
				rlRoot.getViewTreeObserver().removeGlobalOnLayoutListener(this);

			}



		});
		// Bound after the listener is registered, which is fine because the listener fires only
		// after onCreateView returns and layout happens.
		rlMapContainer = (RelativeLayout) root
				.findViewById(R.id.rlMapContainer);
		rlQRReader = (RelativeLayout) root.findViewById(R.id.rlQRReader);
		ivFakeMap = (ImageView) root.findViewById(R.id.ivFakeMap);

		return root;
	}

	/**
	 * Fetches up to 1000 Volunteer objects. With CACHE_THEN_NETWORK, Parse may call the callback
	 * twice, first from cache and then from the network. Each successful call clears the Model and
	 * rebuilds it, so the second result replaces the first.
	 */
	private void getVolunteers() {
		query = new ParseQuery("Volunteer");
		query.setCachePolicy(CachePolicy.CACHE_THEN_NETWORK);
		query.setLimit(1000);
		query.findInBackground(new FindCallback() {

			@Override
			public void done(List<ParseObject> objects, ParseException e) {
				// On error the callback returns without touching the Model, so a failed network
				// pass leaves the cached volunteers in place.
				if (e == null) {
					model.clearVolunteers();
					for (ParseObject v : objects) {
						volunteer = new Volunteer();
						String identifier = v.getString("identifier");
						Date lastUpdate = v.getDate("lastScanDate");
						ParseGeoPoint geopoint = v.getParseGeoPoint("location");
						volunteer.setIdentifier(identifier);
						volunteer.setGeoPoint(geopoint);
						volunteer.setLastUpdate(lastUpdate);
						// Entries are keyed by identifier.
						model.addVolunteer(volunteer.getIdentifier(), volunteer);
					}
					// Skipped once bMap has handed the map to another screen. The Model is still
					// refreshed.
					if (isHomeFragment) {
						drawPins();
					}

				} else {
					return;
				}
			}
		});

	}

	/**
	 * Rebuilds every annotation from the Model and replaces the map's contents with fresh
	 * clusters. The minutes since each volunteer's last scan choose the marker: 0–60 → 01, 61–120
	 * → 02, 121–180 → 03, 181–240 → 04, otherwise 05. For example, 150 minutes falls in the third
	 * bucket.
	 */
	public void drawPins() {
		Date current = new Date();
		model = Model.getInstance();
		ArrayList<Volunteer> volunteers = model.getAllVolunteers();
		// A new list is built so loadMapData's raw-annotation branch sees the same set as the new
		// clusterer.
		annotations = new ArrayList<Annotation>();
		Drawable marker_1 = MapViewUtils
				.boundMarkerCenterBottom(getResources().getDrawable(
						R.drawable.mapa_serce_01));
		Drawable marker_2 = MapViewUtils
				.boundMarkerCenterBottom(getResources().getDrawable(
						R.drawable.mapa_serce_02));
		Drawable marker_3 = MapViewUtils
				.boundMarkerCenterBottom(getResources().getDrawable(
						R.drawable.mapa_serce_03));
		Drawable marker_4 = MapViewUtils
				.boundMarkerCenterBottom(getResources().getDrawable(
						R.drawable.mapa_serce_04));
		Drawable marker_5 = MapViewUtils
				.boundMarkerCenterBottom(getResources().getDrawable(
						R.drawable.mapa_serce_05));
		for (Volunteer v : volunteers) {
			Annotation annotation;
			// The label is a fixed first line plus the bucket's text.
			String name = "Ostatnio widziany tutaj\n";
			long min = v.getLastUpdateInMinutes(current);
			if (min <= 60) {
				annotation = new Annotation(v.getGeoPoint(), name + "1 h temu");
				annotation.setMarker(marker_1);
			} else if (min <= 120) {
				annotation = new Annotation(v.getGeoPoint(), name + "2 h temu");
				annotation.setMarker(marker_2);
			} else if (min <= 180) {
				annotation = new Annotation(v.getGeoPoint(), name + "3 h temu");
				annotation.setMarker(marker_3);
			} else if (min <= 240) {
				annotation = new Annotation(v.getGeoPoint(), name + "4 h temu");
				annotation.setMarker(marker_4);
			} else {
				annotation = new Annotation(v.getGeoPoint(), name
						+ "dawno, dawno temu");
				annotation.setMarker(marker_5);
			}

			annotations.add(annotation);
		}
		// A new Clusterer is made on every redraw, so clusters never mix annotations from an older
		// list.
		mClusterer = new Clusterer(mapView, getAdvancedClusterConfig());
		mClusterer.add(annotations);
		mapView.setAnnotations(mClusterer.getClusters(),
				R.drawable.mapa_serce_01);
		mapView.refreshPoints();
		mapView.invalidate();

		// Enables zoom-driven refreshes in loadMapData from here on.
		init = true;
	}

	/**
	 * High-count clusters are drawn with the first heart image and white text at size 4. The low
	 * and medium thresholds are 99 and 999.
	 */
	private ClusterConfig getAdvancedClusterConfig() {
		ClusterSpot spot = new ClusterSpot(R.drawable.mapa_serce_01);
		spot.setTextColorResourceId(android.R.color.white);
		spot.setTextSize(4);
		return new ClusterConfig.Builder(getActivity())
				.setHighClusterSpot(spot).setLow(99).setMedium(999).build();
	}

	/**
	 * Does nothing before drawPins has run. Otherwise it starts an AsyncTask whose background step
	 * does no work, so only the UI-thread swap in onPostExecute matters.
	 */
	private void loadMapData(final int zoom) {
		if (init) {
			class RefreshClasterTask extends AsyncTask<String, String, String> {

				@Override
				protected String doInBackground(String... params) {
					return "";
				}

				// The map's annotations change on the UI thread, which draws them.
				@Override
				protected void onPostExecute(String result) {
					if (isHomeFragment) {
						// Clusters are shown at zoom 19 and below, and individual pins at 20 and
						// above. Both come from the last drawPins or animateDropPin, not from a
						// fresh query.
						if (mUseClustering && zoom <= 19) {
							mapView.setAnnotations(mClusterer.getClusters(),
									R.drawable.mapa_serce_01);
						} else {
							mapView.setAnnotations(annotations,
									R.drawable.mapa_serce_01);
						}
					}
				}

			}
			refreshTask = new RefreshClasterTask().execute();
		}
	}

	/**
	 * Each navigation button first closes any callout. If the scanner is showing, the camera
	 * preview is stopped and the wings close with animateOnEnd before the new fragment is stacked
	 * in the callback; otherwise navigation happens at once.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bCamera:
			mapView.dissmissCallout();
			// At the animation midpoint the map and scanner containers trade visibility, so the
			// swap is hidden behind the wings.
			animationHelper
					.setOnAnimationHalfListener(new OnAnimationHalf() {

						@Override
						public void onFinish(String string) {
							if (rlQRReader.isShown()) {

								rlQRReader.setVisibility(View.GONE);
								rlMapContainer.setVisibility(View.VISIBLE);
							} else {
								rlQRReader.setVisibility(View.VISIBLE);
								rlMapContainer.setVisibility(View.GONE);
							}
							wingsOpen = false;
						}
					});
			animationHelper.setOnAnimationFinishListener(new OnAnimationFinish() {

				@Override
				public void onFinish(String string) {
					// After the first scanner reveal following a camera open, the preview,
					// callback and focus loop are restarted here, because every exit from the
					// scanner stopped them.
					if (rlQRReader.isShown()) {

						if (firstTime) {
							firstTime = false;
						} else {
							if (mCamera != null) {
								mCamera.setPreviewCallback(previewCb);
								mCamera.startPreview();
								previewing = true;
								mCamera.autoFocus(autoFocusCB);
							}
						}
						ivTopWing
								.setBackgroundResource(R.drawable.glowna_bramka_03);
						ivBottomWing
								.setBackgroundResource(R.drawable.glowna_bramka_04);
						ivCameraLabel
								.setImageResource(R.drawable.button_kolo_mapa);

					} else {
						ivTopWing
								.setBackgroundResource(R.drawable.glowna_bramka_01);
						ivBottomWing
								.setBackgroundResource(R.drawable.glowna_bramka_02);
						ivCameraLabel
								.setImageResource(R.drawable.button_kolo_camera);
					}
					wingsOpen = true;
				}
			});
			animationHelper.setOnAnimationOpenListener(new OnAnimationOpen() {

				@Override
				public void onFinish(String string) {
					ivTopWing.setBackgroundResource(R.drawable.glowna_bramka_01);
					ivBottomWing
							.setBackgroundResource(R.drawable.glowna_bramka_02);
					ivCameraLabel
							.setImageResource(R.drawable.button_kolo_camera);
					wingsOpen = true;

				}
			});
			// Stops frame delivery before the wings move, so no scan fires while the scanner is
			// being hidden.
			if (rlQRReader.isShown()) {
				previewing = false;
				if (mCamera != null) {
					mCamera.setPreviewCallback(null);
					mCamera.stopPreview();
				}
			}

			// With wingsOpen false the map is forced visible and only the opening animation runs,
			// with no container swap.
			if (wingsOpen) {
				animationHelper.animate(ivTopWing, ivBottomWing,
						widthRosette / 2);
			} else {
				rlQRReader.setVisibility(View.GONE);
				rlMapContainer.setVisibility(View.VISIBLE);
				animationHelper.animateOpen(ivTopWing, ivBottomWing,
						widthRosette / 2);
			}

			break;
		case R.id.bCounter:
			mapView.dissmissCallout();
			if (rlQRReader.isShown()) {
				previewing = false;
				if (mCamera != null) {
					mCamera.setPreviewCallback(null);
					mCamera.stopPreview();
				}

				animationHelper
						.setOnAnimationFinishOnlyListener(new OnAnimationFinishOnly() {

							@Override
							public void onFinish(String string) {
								((MainActivity) getActivity())
										.animateBackButtonDown();
								CounterFragment counterFargment = new CounterFragment();
								MainActivity.getInstance()
										.addCounterFragmentToStack(
												counterFargment, "");
								wingsOpen = false;

							}
						});
				animationHelper.animateOnEnd(ivTopWing, ivBottomWing,
						widthRosette / 2);
			} else {
				((MainActivity) getActivity()).animateBackButtonDown();
				CounterFragment counterFargment = new CounterFragment();
				MainActivity.getInstance().addCounterFragmentToStack(
						counterFargment, "");

			}

			break;
		case R.id.bNews:
			mapView.dissmissCallout();
			if (rlQRReader.isShown()) {
				previewing = false;
				if (mCamera != null) {
					mCamera.setPreviewCallback(null);
					mCamera.stopPreview();
				}
				animationHelper
						.setOnAnimationFinishOnlyListener(new OnAnimationFinishOnly() {

							@Override
							public void onFinish(String string) {
								((MainActivity) getActivity())
										.animateBackButtonDown();
								NewsFragment newsFargment = new NewsFragment();
								MainActivity.getInstance()
										.addNewsFragmentToStack(newsFargment, "");
								wingsOpen = false;

							}
						});
				animationHelper.animateOnEnd(ivTopWing, ivBottomWing,
						widthRosette / 2);
			} else {
				((MainActivity) getActivity()).animateBackButtonDown();
				NewsFragment newsFargment = new NewsFragment();
				MainActivity.getInstance().addNewsFragmentToStack(newsFargment,
						"");
			}

			break;
		case R.id.bMap:
			mapView.dissmissCallout();
			// Cleared before navigating, so pending query callbacks and refresh tasks stop drawing
			// on the map that MapFragment will show.
			isHomeFragment = false;
			if (rlQRReader.isShown()) {
				previewing = false;
				if (mCamera != null) {
					mCamera.setPreviewCallback(null);
					mCamera.stopPreview();
				}
				animationHelper
						.setOnAnimationFinishOnlyListener(new OnAnimationFinishOnly() {

							@Override
							public void onFinish(String string) {
								((MainActivity) getActivity())
										.animateBackButtonDown();
								MapFragment mapFargment = new MapFragment();
								MainActivity.getInstance()
										.addMapFragmentToStack(mapFargment, "");
								wingsOpen = false;

							}
						});
				animationHelper.animateOnEnd(ivTopWing, ivBottomWing,
						widthRosette / 2);
			} else {
				// Puts a still image of the map over its container before MapFragment is stacked.
				Bitmap fake = GrabIt.takeScreenshot(rlMapContainer);
				ivFakeMap.setVisibility(View.VISIBLE);
				ivFakeMap.setImageBitmap(fake);
				((MainActivity) getActivity()).animateBackButtonDown();
				MapFragment mapFargment = new MapFragment();
				MainActivity.getInstance()
						.addMapFragmentToStack(mapFargment, "");

			}

			break;
		case R.id.bMakers:
			mapView.dissmissCallout();
			if (rlQRReader.isShown()) {
				previewing = false;
				if (mCamera != null) {
					mCamera.setPreviewCallback(null);
					mCamera.stopPreview();
				}
				animationHelper
						.setOnAnimationFinishOnlyListener(new OnAnimationFinishOnly() {

							@Override
							public void onFinish(String string) {
								((MainActivity) getActivity())
										.animateBackButtonDown();
								((MainActivity) getActivity())
										.animatePlayButtonUp();
								MeetTheMakersFragment makersFargment = new MeetTheMakersFragment();
								((MainActivity) getActivity())
										.addMakersFragmentToStack(
												makersFargment, "");
								// Only this branch shows the map container again when it leaves
								// the scanner.
								rlMapContainer.setVisibility(View.VISIBLE);
								wingsOpen = false;

							}
						});
				animationHelper.animateOnEnd(ivTopWing, ivBottomWing,
						widthRosette / 2);
			} else {
				((MainActivity) getActivity()).animateBackButtonDown();
				((MainActivity) getActivity()).animatePlayButtonUp();
				MeetTheMakersFragment makersFargment = new MeetTheMakersFragment();
				((MainActivity) getActivity()).addMakersFragmentToStack(
						makersFargment, "");
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Converts density-independent pixels to pixels and truncates. For example, 25dp at density
	 * 1.5 gives 37.
	 */
	public int getPixels(int dipValue) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dipValue, getResources().getDisplayMetrics());
	}

	/**
	 * Stops background work, frees the camera and detaches the zoom listener so zooming while
	 * paused cannot trigger loadMapData. onResume reopens the camera and reattaches the listener.
	 */
	public void onPause() {
		super.onPause();
		if (refreshTask != null) {
			refreshTask.cancel(true);
		}
		// StrictMode exists only from API 9 on, so the thread policy is relaxed to permit all
		// operations only there.
		if (Build.VERSION.SDK_INT > 8) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		query.cancel();
		// The camera is released on every pause so other apps can open it. onResume opens a new
		// instance.
		releaseCamera();
		mapView.setOnZoomListener(null);
	}



	/**
	 * Returns null instead of throwing when Camera.open fails or there is no camera.
	 */
	public static Camera getCameraInstance() {
		Camera c = null;
		try {
			c = Camera.open();
		} catch (Exception e) {
		}
		return c;
	}

	@SuppressWarnings("deprecation")
	public void onResume() {

		// The camera may be null here, since getCameraInstance hides open failures.
		mCamera = getCameraInstance();

		mPreview = new CameraPreview(getActivity(), mCamera, previewCb,
				autoFocusCB);
		// A new CameraPreview is built on every resume. Clearing the container first keeps only
		// one preview in it.
		rlQRReader.removeAllViews();
		rlQRReader.addView(mPreview);
		mapView.setOnZoomListener(zoomListener);

		super.onResume();
	}

	/**
	 * Posted by autoFocusCB one second after each focus finishes. It re-focuses only while
	 * previewing is true, which ends the loop.
	 */
	private Runnable doAutoFocus = new Runnable() {
		public void run() {
			if (previewing)
				mCamera.autoFocus(autoFocusCB);
		}
	};

	/**
	 * Runs on each preview frame while the callback is set. It hands the frame to ZBar as Y800, an
	 * 8-bit grayscale image of the preview size, which reads the frame's leading width×height
	 * luminance bytes.
	 */
	PreviewCallback previewCb = new PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {

			Parameters parameters = camera.getParameters();
			Size size = parameters.getPreviewSize();

			Image barcode = new Image(size.width, size.height, "Y800");
			barcode.setData(data);

			int result = scanner.scanImage(barcode);

			// A non-zero result means at least one symbol was found. Each one is checked, and a
			// valid code stops the preview before the scan is logged and reported.
			if (result != 0) {
				SymbolSet syms = scanner.getResults();
				for (Symbol sym : syms) {
						if (checkQRCode(sym.getData())) {
							// checkQRCode returns true only after setting a non-empty volunteerId.
							if (!volunteerId.equals("")) {
								previewing = false;
								if (mCamera != null) {
									// Clearing the callback stops further frames from reporting
									// the same code again.
									mCamera.setPreviewCallback(null);
									mCamera.stopPreview();
								}
								barcodeScanned = true;
                                HashMap<String, String> params = new HashMap<String, String>();
                                params.put("content", volunteerId);
								FlurryAgent.logEvent("QR Scanned",params);
								afterScanSucess(volunteerId);
							}

						}
				}
			}

		}
	};

	/**
	 * Safe to call when no camera is open. Nulling mCamera makes every later camera call in this
	 * fragment skip, and firstTime is reset for the next reveal.
	 */
	private void releaseCamera() {
		if (mCamera != null) {
			previewing = false;
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
			firstTime = true;
		}
	}

	// Mimic continuous auto-focusing
	public AutoFocusCallback autoFocusCB = new AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			// autoFocusHandler was created on the UI thread in onActivityCreated, so doAutoFocus
			// runs there.
			autoFocusHandler.postDelayed(doAutoFocus, 1000);
		}
	};

	/**
	 * Expects data as three underscore-separated parts. The third part must equal the MD5 hex of
	 * the first two parts joined with the fixed suffix, and on a match volunteerId becomes
	 * "part1_part2". Fewer than three parts throw ArrayIndexOutOfBoundsException and null data
	 * throws NullPointerException; both are caught and return false while leaving volunteerId
	 * unchanged. Parts after the third are ignored.
	 */
	private boolean checkQRCode(String data) {
		String wolont;
		String sztab;
		String md5;

		boolean valid;

		try {
			valid = true;
			String[] firstSplit = data.split("_");
			wolont = firstSplit[0];
			sztab = firstSplit[1];
			md5 = firstSplit[2];

			String checkMd5 = md5(wolont + "_" + sztab + "_" + "pl.balococ");
			if (md5.equals(checkMd5)) {
				volunteerId = wolont + "_" + sztab;
			} else {
				volunteerId = "";
				valid = false;
			}

		} catch (Exception e) {
			valid = false;
		}
		return valid;
	}

	/**
	 * Hashes the string's bytes in the platform default charset. The result is 32 lowercase hex
	 * digits, or an empty string if MD5 is unavailable.
	 */
	public static String md5(String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest
					.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				// Masking with 0xFF turns a negative byte into 0–255. A one-digit result is
				// padded, so byte 0x0A becomes "0a" rather than "a".
				String temp = Integer.toHexString(0xFF & messageDigest[i]);
				if (temp.length() == 1)
					temp = "0" + temp;
				hexString.append(temp);
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Closes the wings, then in the close callback switches from scanner to map and reports the
	 * scan. Both outcomes reopen the wings: the cloud call's callback does it for a known
	 * location, and a 700 ms delay does it when no location is available, alongside the weak-GPS
	 * dialog.
	 */
	private void afterScanSucess(final String volunteerId) {
		animationHelper
				.setOnAnimationFinishOnlyListener(new OnAnimationFinishOnly() {

					@Override
					public void onFinish(String string) {
						if (rlQRReader.isShown()) {

							rlQRReader.setVisibility(View.GONE);
							rlMapContainer.setVisibility(View.VISIBLE);
							ParseGeoPoint myParseGeo = new ParseGeoPoint();
							final GeoPoint myGeo = mapView.getMyLocation();
							if (myGeo != null) {
								// Converts microdegrees to degrees, so 52500000 becomes 52.5.
								myParseGeo.setLatitude(myGeo.getLatitudeE6() / 1E6f);
								myParseGeo.setLongitude(myGeo.getLongitudeE6() / 1E6f);

								Map<String, Object> param = new HashMap<String, Object>();
								param.put("location", myParseGeo);
								param.put("lastScanDate", new java.util.Date());
								param.put("identifier", volunteerId);
								ParseCloud.callFunctionInBackground(
										"scanVolunteer", param,
										new FunctionCallback<String>() {
											public void done(String result,
															 ParseException e) {
												if (e == null) {
													animationHelper
															.animateOpen(
																	ivTopWing,
																	ivBottomWing,
																	widthRosette / 2);
													// Only a successful cloud call adds the local pin
													// and starts the post-scan flow.
													animateDropPin(myGeo);
												} else {
													Toast.makeText(
															getActivity(),
															"Brak połączenia z Internetem",
															Toast.LENGTH_SHORT)
															.show();
													animationHelper
															.animateOpen(
																	ivTopWing,
																	ivBottomWing,
																	widthRosette / 2);
												}
											}
										});
							} else {
								autoFocusHandler.postDelayed(new Runnable() {
									public void run() {
										animationHelper
												.animateOpen(ivTopWing,
														ivBottomWing,
														widthRosette / 2);
									}
								}, 700);
								showLameGPSAlert();
							}

						}
						wingsOpen = false;
					}
				});
		animationHelper.animateOnEnd(ivTopWing, ivBottomWing, widthRosette / 2);
	}

	/**
	 * Centres the map on the scan location and records the scanned volunteer in the Model with the
	 * current time. It then rebuilds all annotations and clusters as drawPins does, but measures
	 * ages against that same time, so the new pin lands in the first bucket.
	 */
	private void animateDropPin(final GeoPoint myGeo) {
		mapView.showPoint(myGeo);
		Point dropPoint = new Point();
		Projection projection = mapView.getProjection();
		projection.toPixels(myGeo, dropPoint);


		volunteer = new Volunteer();
		Date lastUpdate = new Date();
		volunteer.setIdentifier(volunteerId);
		volunteer.setGeoPoint(myGeo);
		volunteer.setLastUpdate(lastUpdate);

		model.addVolunteer(volunteer.getIdentifier(), volunteer);

		model = Model.getInstance();
		ArrayList<Volunteer> volunteers = model.getAllVolunteers();
		annotations = new ArrayList<Annotation>();
		Drawable marker_1 = MapViewUtils
				.boundMarkerCenterBottom(getResources().getDrawable(
						R.drawable.mapa_serce_01));
		Drawable marker_2 = MapViewUtils
				.boundMarkerCenterBottom(getResources().getDrawable(
						R.drawable.mapa_serce_02));
		Drawable marker_3 = MapViewUtils
				.boundMarkerCenterBottom(getResources().getDrawable(
						R.drawable.mapa_serce_03));
		Drawable marker_4 = MapViewUtils
				.boundMarkerCenterBottom(getResources().getDrawable(
						R.drawable.mapa_serce_04));
		Drawable marker_5 = MapViewUtils
				.boundMarkerCenterBottom(getResources().getDrawable(
						R.drawable.mapa_serce_05));
		// Same bucketing as drawPins: 60, 120, 180 and 240 minutes are the inclusive upper limits
		// of markers 01 to 04.
		for (Volunteer v : volunteers) {
			Annotation annotation;
			String name = "Ostatnio widziany tutaj\n";
			long min = v.getLastUpdateInMinutes(lastUpdate);
			if (min <= 60) {
				annotation = new Annotation(v.getGeoPoint(), name + "1 h temu");
				annotation.setMarker(marker_1);
			} else if (min <= 120) {
				annotation = new Annotation(v.getGeoPoint(), name + "2 h temu");
				annotation.setMarker(marker_2);
			} else if (min <= 180) {
				annotation = new Annotation(v.getGeoPoint(), name + "3 h temu");
				annotation.setMarker(marker_3);
			} else if (min <= 240) {
				annotation = new Annotation(v.getGeoPoint(), name + "4 h temu");
				annotation.setMarker(marker_4);
			} else {
				annotation = new Annotation(v.getGeoPoint(), name
						+ "dawno, dawno temu");
				annotation.setMarker(marker_5);
			}
			annotations.add(annotation);
		}
		mClusterer = new Clusterer(mapView, getAdvancedClusterConfig());
		mClusterer.add(annotations);
		mapView.setAnnotations(mClusterer.getClusters(),
				R.drawable.mapa_serce_01);
		mapView.refreshPoints();
		mapView.invalidate();

		// Before the start time nothing else happens. After it, the first scan launches ReCog with
		// first_use=true and clears FIRSTTIMEJUREK, the second launches it with first_use=false
		// and clears SHOW, and later scans show the thank-you dialog.
		if (isTime) {
			if (showJurek) {
				if (firstTimeJurek) {
					SharedPreferences sharedPreferences = getActivity()
							.getSharedPreferences("JurekValue",
									Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPreferences.edit();

					editor.putBoolean("FIRSTTIMEJUREK", false);
					// commit writes the preference synchronously, so the flag is saved before
					// ReCog is launched three seconds later.
					editor.commit();
					firstTimeJurek = false;
					autoFocusHandler.postDelayed(new Runnable() {
						public void run() {
							Intent i = new Intent(getActivity(), ReCog.class);
							i.putExtra("first_use",true);
							startActivity(i);
						}
					}, 3000);

				} else {
					SharedPreferences sharedPreferences = getActivity()
							.getSharedPreferences("JurekValue",
									Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putBoolean("SHOW", false);
					editor.commit();
					showJurek = false;
					autoFocusHandler.postDelayed(new Runnable() {
						public void run() {
							Intent i = new Intent(getActivity(), ReCog.class);
							i.putExtra("first_use",false);
							startActivity(i);
						}
					}, 3000);
				}
			} else {
				showAlertJurek();
			}
		}
	}

	/**
	 * Reuses the play_dialog layout with only the cancel button, which simply dismisses the
	 * dialog.
	 */
	private void showAlertJurek() {
		LayoutInflater adbInflater = LayoutInflater.from(getActivity());
		View textEntryView = adbInflater.inflate(R.layout.play_dialog, null);
		Typeface font;
		font = Typeface.createFromAsset(getActivity().getAssets(),
				"bebasneue.otf");
		TextView tvPlayTitle = (TextView) textEntryView
				.findViewById(R.id.tvPlayTitle);
		TextView tvPlayDesc = (TextView) textEntryView
				.findViewById(R.id.tvPlayDesc);
		tvPlayTitle.setText("STOKROTNE DZIĘKI!");
		tvPlayTitle.setTypeface(font);
		tvPlayDesc
				.setText("Jurek nie może w tej chwili zadzwonić, ale kazał osobiście Cię uściskać i podziękować za pomoc.");
		Button bPlayCancel = (Button) textEntryView
				.findViewById(R.id.bPlayCancel);
		bPlayCancel.setText("JASNE!");
		bPlayCancel.setTypeface(font);
		Button bPlayOk = (Button) textEntryView.findViewById(R.id.bPlayOk);
		bPlayOk.setVisibility(View.GONE);
		bPlayCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads alertPlay when the button is tapped, which cancels whichever dialog was
				// assigned to the field most recently.
				alertPlay.cancel();
			}
		});

		alertPlay = new Dialog(getActivity(), R.style.MyDialogTheme);
		alertPlay.setContentView(textEntryView);
		lpDialog = alertPlay.getWindow().getAttributes();

		// Chooses the pre-API-11 or newer window animation style for the dialog.
		if (Build.VERSION.SDK_INT < 11) {
			lpDialog.windowAnimations = R.style.FadeInDropOutPreICSDialogAnimation;
		} else {
			lpDialog.windowAnimations = R.style.FadeInDropOutDialogAnimation;
		}
		alertPlay.getWindow().setAttributes(lpDialog);
		alertPlay.show();
	}

	/**
	 * Shown when no location is known after a scan. On dismissal, after the start time it launches
	 * ReCog without a first_use extra and clears SHOW if SHOW was still set, otherwise it opens
	 * the thank-you dialog. FIRSTTIMEJUREK is left as it was.
	 */
	private void showLameGPSAlert() {
		LayoutInflater adbInflater = LayoutInflater.from(getActivity());
		View textEntryView = adbInflater.inflate(R.layout.play_dialog, null);
		Typeface font;
		font = Typeface.createFromAsset(getActivity().getAssets(),
				"bebasneue.otf");
		TextView tvPlayTitle = (TextView) textEntryView
				.findViewById(R.id.tvPlayTitle);
		TextView tvPlayDesc = (TextView) textEntryView
				.findViewById(R.id.tvPlayDesc);
		tvPlayTitle.setText("SŁABY GPS!");
		tvPlayTitle.setTypeface(font);
		tvPlayDesc
				.setText("Niestety sygnał z satelity jest zbyt słaby, poczekaj dłużej na zlokalizowanie");
		Button bPlayCancel = (Button) textEntryView
				.findViewById(R.id.bPlayCancel);
		bPlayCancel.setText("OK, CZAJĘ!");
		bPlayCancel.setTypeface(font);
		Button bPlayOk = (Button) textEntryView.findViewById(R.id.bPlayOk);
		bPlayOk.setVisibility(View.GONE);
		bPlayCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				alertPlay.cancel();
				if (isTime) {
					if (showJurek) {
						SharedPreferences sharedPreferences = getActivity()
								.getSharedPreferences("JurekValue",
										Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sharedPreferences
								.edit();
						editor.putBoolean("SHOW", false);
						editor.commit();
						showJurek = false;
						// Delayed by three seconds through the same main-thread handler used for
						// auto-focus.
						autoFocusHandler.postDelayed(new Runnable() {
							public void run() {
								Intent i = new Intent(getActivity(),
										ReCog.class);
								startActivity(i);
							}
						}, 3000);
					} else {
						showAlertJurek();
					}
				}
			}

		});

		alertPlay = new Dialog(getActivity(), R.style.MyDialogTheme);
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
