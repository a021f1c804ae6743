package xxi.wosp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.sybevo.polaris.Annotation;
import com.sybevo.polaris.MapCalloutView;
import com.sybevo.polaris.PolarisMapView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import xxi.wosp.gui.MainActivity;

/** The volunteers of the Parse class Volunteer as pins on the home map. */
@RunWith(RobolectricTestRunner.class)
public class VolunteersTest
{
    @Rule
    public TemporaryFolder store = new TemporaryFolder();

    /** The time of the next synthetic touch. */
    private long time = SystemClock.uptimeMillis();

    /** A Volunteer object at latitude 52, the given longitude, last scanned the given minutes ago. */
    private static String volunteer(String id, double longitude, int minutesAgo)
    {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        return String.format(Locale.US,
                "{\"objectId\":\"%s\",\"identifier\":\"%s\",\"location\":{\"latitude\":52.0,\"longitude\":%.1f},"
                        + "\"lastScanDate\":\"%s\"}",
                id, id, longitude, iso.format(new Date(System.currentTimeMillis() - minutesAgo * 60000L)));
    }

    private void tap(PolarisMapView map, int x, int y)
    {
        time += 1000;
        map.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Two taps at an empty corner, the second pressed 90 ms after the first is released. */
    private void doubleTap(PolarisMapView map) throws InterruptedException
    {
        List<Annotation> before = map.getAnnotations();
        tap(map, 5, 5);
        time -= 900;
        tap(map, 5, 5);
        Thread.sleep(50); // the zoom's pins are set on the main thread, once that runs
        assertSame(before, map.getAnnotations());
        assertTrue(Host.waitFor(() -> map.getAnnotations() != before));
    }

    @Test
    public void pinsAreMarkedByTheHoursSinceTheLastScanAndAClickedCalloutHides() throws Exception
    {
        // 60, 120, 180 and 240 minutes are the last of the first four hours; the pins lie far apart.
        Host.parseStore(store.getRoot(), "Volunteer", "[" + volunteer("a", 16.5, 60) + ","
                + volunteer("b", 17.7, 120) + "," + volunteer("c", 19.0, 180) + ","
                + volunteer("d", 20.3, 240) + "," + volunteer("e", 21.5, 241) + "]");
        Map<Integer, Integer> markerAt = new HashMap<>();
        markerAt.put(16500000, R.drawable.mapa_serce_01);
        markerAt.put(17700000, R.drawable.mapa_serce_02);
        markerAt.put(19000000, R.drawable.mapa_serce_03);
        markerAt.put(20300000, R.drawable.mapa_serce_04);
        markerAt.put(21500000, R.drawable.mapa_serce_05);

        PolarisMapView map = Host.startMain().getMapView();
        assertTrue(Host.waitFor(() -> map.getAnnotations().size() == 5));
        for (Annotation pin : map.getAnnotations())
            assertEquals(pin.getTitle(), (int) markerAt.get(pin.getPoint().getLongitudeE6()),
                    shadowOf(pin.getMarker()).getCreatedFromResId());

        Annotation pin = map.getAnnotations().get(0);
        Point at = map.getProjection().toPixels(pin.getPoint(), new Point());
        tap(map, at.x, at.y - 10);
        MapCalloutView callout = (MapCalloutView) map.getChildAt(0);
        assertEquals(View.VISIBLE, callout.getVisibility());
        callout.performClick();
        assertEquals(View.GONE, callout.getVisibility());
    }

    @Test
    public void volunteersAtOneSpotMakeOneClusterUpToZoom19() throws Exception
    {
        Host.parseStore(store.getRoot(), "Volunteer", "[" + volunteer("a", 19.0, 10) + ","
                + volunteer("b", 19.0, 20) + "," + volunteer("c", 21.5, 30) + "]");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        PolarisMapView map = main.get().getMapView();
        assertTrue(Host.waitFor(() -> map.getAnnotations().size() == 2));
        assertEquals("[cluster of 2 @19000000, pin @21500000]", pins(map));
        main.pause().resume(); // the screen turned off and on

        for (int zoom = 7; zoom <= 19; zoom++) // the map opens at zoom 6
            doubleTap(map);
        assertEquals("[cluster of 2 @19000000, pin @21500000]", pins(map));

        doubleTap(map);
        assertEquals("[pin @19000000, pin @19000000, pin @21500000]", pins(map));
    }

    /** The pins, sorted: each a cluster with its count or a single pin, and its longitude (E6). */
    private static String pins(PolarisMapView map)
    {
        List<String> pins = new ArrayList<>();
        for (Annotation pin : map.getAnnotations())
            pins.add((pin.getTitle().matches("\\d+") ? "cluster of " + pin.getTitle() : "pin")
                    + " @" + pin.getPoint().getLongitudeE6());
        Collections.sort(pins);
        return pins.toString();
    }
}
