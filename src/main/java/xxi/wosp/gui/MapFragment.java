/*
 * Shows a map view owned by MainActivity inside this fragment and puts one pin on it for each
 * happening in the Model, choosing each pin's marker by category. onCreateView inflates the layout
 * and keeps its views. onActivityCreated then borrows the activity's map view, moves it into
 * rlMapContainer, wires the zoom and selection listeners, and calls drawPins. A header button
 * opens a confirm dialog whose positive button sends a fixed address to an ACTION_VIEW intent.
 * switchViews puts a screenshot of the map into an image view before asking the activity to finish
 * the fragment.
 */
package xxi.wosp.gui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sybevo.polaris.Annotation;
import com.sybevo.polaris.MapCalloutView;
import com.sybevo.polaris.MapViewUtils;
import com.sybevo.polaris.PolarisMapView;
import com.google.android.maps.GeoPoint;

import java.util.ArrayList;

import xxi.wosp.R;
import xxi.wosp.model.Happening;
import xxi.wosp.model.Model;
import xxi.wosp.tools.GrabIt;

public class MapFragment extends Fragment implements PolarisMapView.OnAnnotationSelectionChangedListener
{	
	/**
	 * Obtained from MainActivity in onActivityCreated rather than inflated here, so it may already
	 * sit in another container when this fragment starts.
	 */
	private PolarisMapView mapView;
	private Model model;
	private RelativeLayout rlMapContainer;
	/**
	 * Kept in fields because the button listeners built in showCoiGdzieAlert use the dialog and
	 * its window params after that method returns.
	 */
	private Dialog alertPlay;
	private ImageView bCoiGdzie, ivFakeMap;
	private WindowManager.LayoutParams lpDialog;
		
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// onCreateView has already run by now, so rlMapContainer is set and can take the map view
		// below.
		mapView = ((MainActivity)getActivity()).getMapView();
		
	    // A view can have only one parent, and addView throws IllegalStateException for a child
	    // that still has one, so any former container must give it up first.
	    ViewGroup parentView = (ViewGroup) mapView.getParent();
	    
	    if (parentView != null) 
	    	parentView.removeView(mapView);
	    
	    rlMapContainer.addView(mapView);
	    	    	    
	    // Both the annotation list and the marker resource are passed as null before drawPins
	    // supplies the real list.
	    mapView.setAnnotations(null, null);
	    
	    mapView.invalidate();
	    mapView.setUserTrackingButtonEnabled(true);
	    
	    // close any open callout when the zoom level changes
	    mapView.setOnZoomListener(new PolarisMapView.OnZoomListener() {
			
			@Override
			public void onZoomChanged(PolarisMapView mapView, int zoom)
			{
				MapFragment.this.mapView.dissmissCallout();
			}
		});
	    // The fragment itself handles selection; only onAnnotationSelected changes anything.
	    mapView.setOnAnnotationSelectionChangedListener(this);
	    	    	    	    
	    drawPins();
	}
	 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View root = inflater.inflate(R.layout.map_fragment, container, false);
		
		rlMapContainer = (RelativeLayout)root.findViewById(R.id.rlMapContainer);
		ivFakeMap = (ImageView)root.findViewById(R.id.ivFakeMap);
		bCoiGdzie = (ImageView)root.findViewById(R.id.bCoiGdzie);
				
		bCoiGdzie.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				showCoiGdzieAlert("http://www.coigdzie.pl");
			}
		});
		
		return root;
	}

	/**
	 * Each call builds a new dialog and overwrites alertPlay and lpDialog, so the listeners always
	 * act on the dialog being shown.
	 */
	private void showCoiGdzieAlert(final String url)
	{
		View textEntryView = LayoutInflater.from(getActivity()).inflate(R.layout.play_dialog,null);
		
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "bebasneue.otf");		
		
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
		
		bPlayCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				alertPlay.cancel();
			}
		});
		bPlayOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				// The window animation is swapped before cancel, so closing through this button
				// uses a different style from the one set when the dialog opened.
				lpDialog.windowAnimations = R.style.FadeInFadeOutDialogAnimation; 
				alertPlay.getWindow().setAttributes(lpDialog);
				alertPlay.cancel();
				// ACTION_VIEW with the parsed URL hands it to whichever installed app handles that
				// address.
				Intent intent = new Intent(Intent.ACTION_VIEW); 
				intent.setData(Uri.parse(url)); 
				startActivity(intent); 
				
			}
		});
				
		alertPlay = new Dialog(getActivity(),R.style.MyDialogTheme);
		alertPlay.setContentView( textEntryView );
		
		// Changes to these attributes only reach the window once they are passed back through
		// setAttributes, as on the next lines.
		lpDialog = alertPlay.getWindow().getAttributes();
		
		// Below API level 11 a separate opening animation style is used.
		if(Build.VERSION.SDK_INT < 11)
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
	 * The bitmap is shown in ivFakeMap before finishFragment, so a still image of the map stays on
	 * screen while MainActivity finishes the fragment.
	 */
	public void switchViews()
	{
		Bitmap fake = GrabIt.takeScreenshot(rlMapContainer);
		ivFakeMap.setVisibility(View.VISIBLE);
		ivFakeMap.setImageBitmap(fake);
		
		((MainActivity)getActivity()).finishFragment();
	}
		
	public void drawPins()
	{
		model = Model.getInstance();
		
		ArrayList<Happening> happenings = model.getAllHappenings();
		ArrayList<Annotation> annotations = new ArrayList<Annotation>();
		
		// Each of the eight markers is prepared once, outside the loop, and shared by every
		// annotation in its category.
		Drawable markerKoncert = MapViewUtils.boundMarkerCenterBottom(getResources().getDrawable(R.drawable.mapa_03));
		Drawable markerInne = MapViewUtils.boundMarkerCenterBottom(getResources().getDrawable(R.drawable.mapa_06));
		Drawable markerBieg = MapViewUtils.boundMarkerCenterBottom(getResources().getDrawable(R.drawable.mapa_05));
		Drawable markerDzieci = MapViewUtils.boundMarkerCenterBottom(getResources().getDrawable(R.drawable.mapa_01));
		Drawable markerRajd = MapViewUtils.boundMarkerCenterBottom(getResources().getDrawable(R.drawable.mapa_07));
		Drawable markerArt = MapViewUtils.boundMarkerCenterBottom(getResources().getDrawable(R.drawable.mapa_08));
		Drawable markerHandBall = MapViewUtils.boundMarkerCenterBottom(getResources().getDrawable(R.drawable.mapa_04));
		Drawable markerKotylion = MapViewUtils.boundMarkerCenterBottom(getResources().getDrawable(R.drawable.mapa_02));
		
		for (Happening h : happenings) 
		{
			double lat = h.getLatitude();
			double lon = h.getLongitude();
			// GeoPoint takes whole microdegrees: latitude 52.2297 becomes 52229700, and the int
			// cast drops any fraction below one microdegree.
			GeoPoint p = new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));	
			
			// The callout text shows the name on one line and the date on the next.
			Annotation annotation = new Annotation(p, h.getName()+"\n"+h.getDateString());
			
			// marker by category
			if(h.getCategory().equals("kultura koncert"))
			{
				annotation.setMarker(markerKoncert);
			}
			else if(h.getCategory().equals("kultura dla dzieci") || h.getCategory().equals("kultura dzieci"))
			{
				annotation.setMarker(markerDzieci);
			}
			else if(h.getCategory().equals("sport biegi"))
			{
				annotation.setMarker(markerBieg);
			}
			else if(h.getCategory().equals("motoryzacja rajd") || h.getCategory().equals("moto rajd"))
			{
				annotation.setMarker(markerRajd);
			}
			else if(h.getCategory().equals("kultura inne"))
			{
				annotation.setMarker(markerArt);
			}
			else if(h.getCategory().equals("sport inne"))
			{
				annotation.setMarker(markerHandBall);
			}
			else if(h.getCategory().equals("kultura konkurs"))
			{
				annotation.setMarker(markerKotylion);
			}
			else
			{
				annotation.setMarker(markerInne);
			}
	
			annotations.add(annotation);
		}
		// The full list is set at once along with a drawable resource, and the map is then told to
		// refresh its points and redraw.
		mapView.setAnnotations(annotations, R.drawable.pin_mapa_02);
		mapView.refreshPoints();
		mapView.invalidate();
	}

	/**
	 * Required by the listener interface; clicks and deselection do nothing here.
	 */
	@Override
	public void onAnnotationClicked(PolarisMapView mapView, MapCalloutView calloutView, int position, Annotation annotation) 
	{
		
	}

	@Override
	public void onAnnotationDeselected(PolarisMapView mapView, MapCalloutView calloutView, int position, Annotation annotation) 
	{
		
	}

	@Override
	public void onAnnotationSelected(PolarisMapView mapView, MapCalloutView calloutView, int position,
			Annotation annotation) 
	{
        // The callout is set up again on every selection because the library passes the callout
        // view in with each call.
        calloutView.setDisclosureEnabled(true);
        calloutView.setClickable(false);
        calloutView.setLeftAccessoryView(null);		
	}
}
