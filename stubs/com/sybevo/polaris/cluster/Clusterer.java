// Stand-in for the Polaris map library's Clusterer: groups the annotations that lie close
// together on screen at the map's current zoom into one annotation at their centre, titled with
// their count and marked with the configured spot carrying that count. A lone annotation stays as
// it is.
package com.sybevo.polaris.cluster;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.Projection;
import com.sybevo.polaris.Annotation;
import com.sybevo.polaris.MapViewUtils;
import com.sybevo.polaris.PolarisMapView;

import java.util.ArrayList;
import java.util.List;

public class Clusterer
{
	private static final int RADIUS_DP = 40;

	private final PolarisMapView mapView;
	private final ClusterConfig config;
	private final List<Annotation> annotations = new ArrayList<Annotation>();

	public Clusterer(PolarisMapView mapView, ClusterConfig config)
	{
		this.mapView = mapView;
		this.config = config;
	}

	public void add(List<Annotation> annotations)
	{
		this.annotations.addAll(annotations);
	}

	// Each annotation joins the first group whose first member lies within the radius of it on
	// screen, or else starts a group of its own.
	public List<Annotation> getClusters()
	{
		Resources resources = config.context.getResources();
		long radius = (long) (RADIUS_DP * resources.getDisplayMetrics().density);
		Projection projection = mapView.getProjection();
		List<Point> anchors = new ArrayList<Point>();
		List<List<Annotation>> groups = new ArrayList<List<Annotation>>();
		for (Annotation annotation : annotations)
		{
			Point point = projection.toPixels(annotation.getPoint(), new Point());
			int group = 0;
			for (; group < anchors.size(); group++)
			{
				long dx = point.x - anchors.get(group).x;
				long dy = point.y - anchors.get(group).y;
				if (dx * dx + dy * dy <= radius * radius)
					break;
			}
			if (group == anchors.size())
			{
				anchors.add(point);
				groups.add(new ArrayList<Annotation>());
			}
			groups.get(group).add(annotation);
		}
		List<Annotation> clusters = new ArrayList<Annotation>();
		for (List<Annotation> group : groups)
			clusters.add(group.size() == 1 ? group.get(0) : cluster(group, resources));
		return clusters;
	}

	private Annotation cluster(List<Annotation> group, Resources resources)
	{
		long latitude = 0;
		long longitude = 0;
		for (Annotation annotation : group)
		{
			latitude += annotation.getPoint().getLatitudeE6();
			longitude += annotation.getPoint().getLongitudeE6();
		}
		GeoPoint centre = new GeoPoint((int) (latitude / group.size()), (int) (longitude / group.size()));
		Annotation cluster = new Annotation(centre, String.valueOf(group.size()));
		cluster.setMarker(MapViewUtils.boundMarkerCenterBottom(new CountMarker(resources, config.highSpot, group.size())));
		return cluster;
	}

	// The spot's drawable with the count written across its middle.
	private static class CountMarker extends Drawable
	{
		private final Drawable spot;
		private final String count;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		CountMarker(Resources resources, ClusterSpot clusterSpot, int count)
		{
			spot = resources.getDrawable(clusterSpot.drawableId);
			this.count = String.valueOf(count);
			paint.setColor(resources.getColor(clusterSpot.textColorResourceId));
			paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, clusterSpot.textSize,
					resources.getDisplayMetrics()));
			paint.setTextAlign(Paint.Align.CENTER);
		}

		@Override
		public int getIntrinsicWidth()
		{
			return spot.getIntrinsicWidth();
		}

		@Override
		public int getIntrinsicHeight()
		{
			return spot.getIntrinsicHeight();
		}

		@Override
		public void draw(Canvas canvas)
		{
			Rect bounds = getBounds();
			spot.setBounds(bounds);
			spot.draw(canvas);
			canvas.drawText(count, bounds.exactCenterX(), bounds.exactCenterY() - (paint.ascent() + paint.descent()) / 2, paint);
		}

		@Override
		public void setAlpha(int alpha)
		{
			spot.setAlpha(alpha);
			paint.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(ColorFilter colorFilter)
		{
			spot.setColorFilter(colorFilter);
			paint.setColorFilter(colorFilter);
		}

		@Override
		public int getOpacity()
		{
			return PixelFormat.TRANSLUCENT;
		}
	}
}
