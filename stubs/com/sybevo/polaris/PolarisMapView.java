// Stand-in for the Polaris map library's PolarisMapView (which wraps Google Maps v1, a renderer
// this host lacks): a tile-less Web Mercator view that draws each annotation's marker at its
// point. A tap on a marker selects it and shows its title in a MapCalloutView above it, a tap on
// that callout clicks the annotation, a double tap zooms in one level. The callout is the view's
// only child.
package com.sybevo.polaris;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.List;

public class PolarisMapView extends FrameLayout
{
	public interface OnZoomListener
	{
		void onZoomChanged(PolarisMapView mapView, int zoom);
	}

	public interface OnAnnotationSelectionChangedListener
	{
		void onAnnotationSelected(PolarisMapView mapView, MapCalloutView calloutView, int position, Annotation annotation);

		void onAnnotationDeselected(PolarisMapView mapView, MapCalloutView calloutView, int position, Annotation annotation);

		void onAnnotationClicked(PolarisMapView mapView, MapCalloutView calloutView, int position, Annotation annotation);
	}

	private static final int MAX_ZOOM = 21;

	private final MapCalloutView callout;
	private final int touchSlop;
	private GeoPoint centre = new GeoPoint(52000000, 19000000);
	private int zoom = 6;
	private volatile List<Annotation> annotations = new ArrayList<Annotation>();
	private volatile Drawable defaultMarker;
	private boolean userTrackingButtonEnabled;
	private OnZoomListener onZoomListener;
	private OnAnnotationSelectionChangedListener selectionListener;
	private Annotation selected;
	private int selectedPosition = -1;
	private float downX, downY;
	private float lastTapX, lastTapY;
	private long lastTapTime = -1;

	public PolarisMapView(Context context, String apiKey)
	{
		super(context);
		setWillNotDraw(false);
		setBackgroundColor(Color.rgb(229, 227, 223));
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		callout = new MapCalloutView(context);
		callout.setVisibility(GONE);
		callout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (selected != null && selectionListener != null)
					selectionListener.onAnnotationClicked(PolarisMapView.this, callout, selectedPosition, selected);
			}
		});
		addView(callout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	// Nothing runs in the background: getMyLocation reads the last known fix when asked.
	public void onStart()
	{
	}

	public void onStop()
	{
	}

	// Stores the pins and asks for a redraw.
	public void setAnnotations(List<Annotation> annotations, Integer defaultMarkerId)
	{
		defaultMarker = defaultMarkerId == null ? null
				: MapViewUtils.boundMarkerCenterBottom(getResources().getDrawable(defaultMarkerId));
		this.annotations = annotations == null ? new ArrayList<Annotation>() : new ArrayList<Annotation>(annotations);
		postInvalidate();
	}

	// The pins shown now (read by the start and the tests).
	public List<Annotation> getAnnotations()
	{
		return annotations;
	}

	public void refreshPoints()
	{
		invalidate();
	}

	public void setUserTrackingButtonEnabled(boolean enabled)
	{
		userTrackingButtonEnabled = enabled;
	}

	public void setOnZoomListener(OnZoomListener listener)
	{
		onZoomListener = listener;
	}

	public void setOnAnnotationSelectionChangedListener(OnAnnotationSelectionChangedListener listener)
	{
		selectionListener = listener;
	}

	public void dissmissCallout()
	{
		selected = null;
		selectedPosition = -1;
		callout.setVisibility(GONE);
	}

	public GeoPoint getMyLocation()
	{
		LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER })
		{
			Location location = manager.getLastKnownLocation(provider);
			if (location != null)
				return new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
		}
		return null;
	}

	public void showPoint(GeoPoint point)
	{
		centre = point;
		requestLayout();
		invalidate();
	}

	public Projection getProjection()
	{
		return new Projection(centre, zoom, getWidth(), getHeight());
	}

	// A map takes all the room its container offers, even when added with wrap_content.
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	// The callout stands centred above the selected marker.
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		if (selected == null)
			return;
		Point point = getProjection().toPixels(selected.getPoint(), new Point());
		Drawable marker = markerOf(selected);
		int markerTop = point.y + (marker == null ? 0 : marker.getBounds().top);
		int width = callout.getMeasuredWidth();
		int calloutLeft = point.x - width / 2;
		callout.layout(calloutLeft, markerTop - callout.getMeasuredHeight(), calloutLeft + width, markerTop);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		Projection projection = getProjection();
		Point point = new Point();
		for (Annotation annotation : annotations)
		{
			Drawable marker = markerOf(annotation);
			if (marker == null)
				continue;
			projection.toPixels(annotation.getPoint(), point);
			canvas.save();
			canvas.translate(point.x, point.y);
			marker.draw(canvas);
			canvas.restore();
		}
	}

	// A tap is a press and release within the touch slop; a second tap at the same spot whose
	// press follows the first release within the double-tap timeout is a double tap.
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
		{
			downX = event.getX();
			downY = event.getY();
		}
		else if (event.getActionMasked() == MotionEvent.ACTION_UP
				&& Math.abs(event.getX() - downX) <= touchSlop && Math.abs(event.getY() - downY) <= touchSlop)
		{
			if (lastTapTime >= 0 && event.getDownTime() - lastTapTime <= ViewConfiguration.getDoubleTapTimeout()
					&& Math.abs(downX - lastTapX) <= touchSlop && Math.abs(downY - lastTapY) <= touchSlop)
			{
				lastTapTime = -1;
				zoomIn();
			}
			else
			{
				lastTapTime = event.getEventTime();
				lastTapX = downX;
				lastTapY = downY;
				tap((int) downX, (int) downY);
			}
		}
		return true;
	}

	private Drawable markerOf(Annotation annotation)
	{
		return annotation.getMarker() != null ? annotation.getMarker() : defaultMarker;
	}

	// Selects the topmost marker under the tap (within the touch slop) or, when there is none,
	// deselects.
	private void tap(int x, int y)
	{
		List<Annotation> list = annotations;
		Projection projection = getProjection();
		Point point = new Point();
		Rect area = new Rect();
		int position = list.size() - 1;
		for (; position >= 0; position--)
		{
			Drawable marker = markerOf(list.get(position));
			if (marker == null)
				continue;
			projection.toPixels(list.get(position).getPoint(), point);
			area.set(marker.getBounds());
			area.offset(point.x, point.y);
			area.inset(-touchSlop, -touchSlop);
			if (area.contains(x, y))
				break;
		}
		Annotation previous = selected;
		int previousPosition = selectedPosition;
		selected = position >= 0 ? list.get(position) : null;
		selectedPosition = position;
		if (previous != null && previous != selected && selectionListener != null)
			selectionListener.onAnnotationDeselected(this, callout, previousPosition, previous);
		if (selected == null)
		{
			callout.setVisibility(GONE);
			return;
		}
		callout.setTitle(selected.getTitle());
		callout.setClickable(true);
		callout.setVisibility(VISIBLE);
		requestLayout();
		if (selectionListener != null)
			selectionListener.onAnnotationSelected(this, callout, position, selected);
	}

	private void zoomIn()
	{
		if (zoom == MAX_ZOOM)
			return;
		zoom++;
		requestLayout();
		invalidate();
		if (onZoomListener != null)
			onZoomListener.onZoomChanged(this, zoom);
	}
}
