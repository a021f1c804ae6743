/*
 * Checks the map screen against happenings served over HTTP on port 80: a test that needs data
 * serves happenings.xml (category tag categoryName) and abroad.xml (tag category), starts the app,
 * waits until the Model singleton holds every happening, then opens the map from bMap. Because
 * Model lives for the whole process, emptyModel clears both its lists before each test so counts
 * from one test cannot leak into the next. Pins are compared by title and by the drawable their
 * marker was made from, and taps are built as down and up MotionEvent pairs at the pin's projected
 * pixel position.
 */
package xxi.wosp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.sybevo.polaris.Annotation;
import com.sybevo.polaris.MapCalloutView;
import com.sybevo.polaris.PolarisMapView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import xxi.wosp.gui.MainActivity;
import xxi.wosp.gui.MapFragment;
import xxi.wosp.model.Model;

/** The map of happenings, opened from the home screen's bMap. */
@RunWith(RobolectricTestRunner.class)
public class MapTest
{
    /**
     * The rule makes a temporary folder before each test and stops the server and deletes the
     * folder after; the server only starts when a test calls serve.
     */
    @Rule
    public Host.Server server = new Host.Server();

    @Before
    public void emptyModel()
    {
        // The wait for 11 happenings below counts 10 domestic plus 1 abroad, so getAllHappenings
        // covers both lists, and both must be emptied.
        Model.getInstance().clearAllHappenings();
        Model.getInstance().clearAllHappeningsAbroad();
    }

    @Test
    public void onePinPerHappeningMarkedByCategory() throws Exception
    {
        // Paired by index with markers: domestic[i] must show markers[i]. Different spellings of
        // one kind share a drawable, e.g. kultura dla dzieci and kultura dzieci both give mapa_01,
        // motoryzacja rajd and moto rajd both give mapa_07.
        String[] domestic = { "kultura koncert", "kultura dla dzieci", "kultura dzieci", "sport biegi", "motoryzacja rajd",
                "moto rajd", "kultura inne", "sport inne", "kultura konkurs", "festyn" };
        int[] markers = { R.drawable.mapa_03, R.drawable.mapa_01, R.drawable.mapa_01, R.drawable.mapa_05, R.drawable.mapa_07,
                R.drawable.mapa_07, R.drawable.mapa_08, R.drawable.mapa_04, R.drawable.mapa_02, R.drawable.mapa_06 };
        // One helper builds both feeds; only the name of the category tag differs.
        server.serve("happenings.xml", feed("categoryName", domestic), "abroad.xml", feed("category", "sport biegi"));
        MainActivity main = Host.startMain();
        assertTrue(Host.waitFor(() -> Model.getInstance().getAllHappenings().size() == 11));
        PolarisMapView map = openMap(main);

        // Keyed by title (name, newline, dates), so the domestic and abroad sport biegi pins share
        // one key in both maps; the annotation count is what proves there are 11 pins.
        Map<String, Integer> pins = new HashMap<String, Integer>();
        for (Annotation pin : map.getAnnotations())
            pins.put(pin.getTitle(), shadowOf(pin.getMarker()).getCreatedFromResId());
        Map<String, Integer> expected = new HashMap<String, Integer>();
        for (int i = 0; i < domestic.length; i++)
            expected.put(domestic[i] + "\n" + Host.feedDates(), markers[i]);
        // Same key as the domestic sport biegi entry, and the same mapa_05, so the put changes
        // nothing in the map.
        expected.put("sport biegi\n" + Host.feedDates(), R.drawable.mapa_05); // abroad
        assertEquals(11, map.getAnnotations().size());
        assertEquals(expected, pins);
    }

    @Test
    public void tapSelectsPinAndZoomClosesItsCallout() throws Exception
    {
        // An empty abroad feed, so exactly one happening arrives.
        server.serve("happenings.xml", feed("categoryName", "kultura koncert"), "abroad.xml", "<happenings/>");
        MainActivity main = Host.startMain();
        assertTrue(Host.waitFor(() -> Model.getInstance().getAllHappenings().size() == 1));
        PolarisMapView map = openMap(main);
        Annotation pin = map.getAnnotations().get(0);
        // toPixels turns the pin's geographic point into view pixels for the map's current
        // projection.
        Point at = map.getProjection().toPixels(pin.getPoint(), new Point());
        at.y -= 4; // on the marker, which stands above its point

        // The times are event times in ms; 1000 and 1200 lie 200 ms apart, close enough for the
        // second tap to count as a double tap.
        tap(map, at, 1000);
        // The callout is the map's first child: its child 0 holds the title text and child 1 the
        // disclosure indicator.
        MapCalloutView callout = (MapCalloutView) map.getChildAt(0);
        assertEquals(View.VISIBLE, callout.getVisibility());
        assertEquals(pin.getTitle(), ((TextView) callout.getChildAt(0)).getText().toString());
        assertEquals(View.VISIBLE, callout.getChildAt(1).getVisibility()); // the disclosure indicator
        assertFalse(callout.isClickable());

        tap(map, at, 1200); // the second tap of a double tap zooms in
        assertEquals(View.GONE, callout.getVisibility());
    }

    @Test
    public void coiGdzieLeavesTheAppOnlyOnTak()
    {
        // No feed is served here; opening the map and its bCoiGdzie button need no happenings.
        MainActivity main = Host.startMain();
        openMap(main);

        main.findViewById(R.id.bCoiGdzie).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("WYCHODZISZ?", ((TextView) dialog.findViewById(R.id.tvPlayTitle)).getText().toString());
        dialog.findViewById(R.id.bPlayCancel).performClick(); // WOLĘ ZOSTAĆ
        assertFalse(dialog.isShowing());
        // Cancelling starts no activity.
        assertNull(shadowOf(main).getNextStartedActivity());

        main.findViewById(R.id.bCoiGdzie).performClick();
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.bPlayOk).performClick(); // TAK
        assertFalse(dialog.isShowing());
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.coigdzie.pl", intent.getDataString());
    }

    private static PolarisMapView openMap(MainActivity main)
    {
        main.findViewById(R.id.bMap).performClick();
        assertTrue(Host.waitFor(() -> Host.screen(main) instanceof MapFragment));
        // The map view is taken from the activity, not searched in the fragment's layout.
        return main.getMapView();
    }

    private static void tap(View view, Point at, long time)
    {
        // Down and up share the down time; the up follows 50 ms later at the same point with meta
        // state 0, which reads as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
    }

    /** A feed of happenings named after their categories, near Łódź, from tomorrow for three hours. */
    private String feed(String categoryTag, String... categories)
    {
        // Each category is also the happening's name, so each pin's title starts with its
        // category.
        String[] namesAndCategories = new String[2 * categories.length];
        for (int i = 0; i < categories.length; i++)
            namesAndCategories[2 * i] = namesAndCategories[2 * i + 1] = categories[i];
        return Host.feed(categoryTag, namesAndCategories);
    }
}
