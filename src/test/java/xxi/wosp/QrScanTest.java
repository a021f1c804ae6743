/*
 * Drives the home screen's QR reader under Robolectric. Setup seeds one volunteer, opens the
 * reader by tapping bCamera twice and fires the preview's surface callbacks, then keeps the
 * screen's camera. show paints a QR code into a luminance frame and passes it to that camera's
 * preview callback. The tests then check the store's Volunteer.json, the map's pins, the latest
 * dialog or toast, and the next started activity. Timed steps run on the paused main looper's
 * clock through idle, while background answers are awaited with Host.waitFor.
 */
package xxi.wosp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sybevo.polaris.Annotation;
import com.sybevo.polaris.PolarisMapView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import xxi.wosp.gui.HomeFragment;
import xxi.wosp.gui.MainActivity;
import xxi.wosp.phone.ReCog;

/** A volunteer's QR code read by the home screen's camera reader. */
@RunWith(RobolectricTestRunner.class)
public class QrScanTest
{
    /**
     * The tests expect a scan of this code to record identifier "id_hq". The forged test pairs the
     * same prefix with the md5 of a different text and is ignored.
     */
    private static final String VALID = "id_hq_" + HomeFragment.md5("id_hq_pl.balococ");

    /**
     * A fresh folder per test, so one test's scans never reach another's Volunteer.json.
     */
    @Rule
    public TemporaryFolder store = new TemporaryFolder();

    private MainActivity main;
    private PolarisMapView map;
    private ViewGroup reader;
    /**
     * Must be set before any call to show, since show invokes this camera's preview callback.
     */
    private Camera camera;

    /** The home screen with one volunteer in Kraków on its map, and the reader opened as a user does. */
    @Before
    public void openReader() throws Exception
    {
        // A single volunteer with an old scan date, so the map starts with one pin and a new scan
        // makes two.
        Host.parseStore(store.getRoot(), "Volunteer", "[{\"objectId\":\"k\",\"identifier\":\"id_kr\","
                + "\"location\":{\"latitude\":50.06,\"longitude\":19.94},\"lastScanDate\":\"2013-01-13T12:00:00.000Z\"}]");
        main = Host.startMain();
        map = main.getMapView();
        // Waits for the background load, so the later pin counts of 1 and 2 are measured against a
        // settled map.
        assertTrue(Host.waitFor(() -> map.getAnnotations().size() == 1));
        reader = main.findViewById(R.id.rlQRReader);
        main.findViewById(R.id.bCamera).performClick(); // the wings open onto the map
        idle(1000);
        reopenReader(); // they close, and open onto the reader
        // The host never creates the preview's surface: its callbacks are told here, as a phone would.
        FakeSurfaceHolder holder = shadowOf((SurfaceView) reader.getChildAt(0)).getFakeSurfaceHolder();
        // Iterates a copy, so a callback that adds or removes callbacks cannot disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
            callback.surfaceCreated(holder);
        camera = ReflectionHelpers.getField(Host.screen(main), "mCamera");
    }

    /** Taps bCamera with the wings open: they close, and open again onto the reader, which scans. */
    private void reopenReader()
    {
        main.findViewById(R.id.bCamera).performClick();
        // Gives the closing and reopening their time on the looper's clock before checking that
        // the reader shows.
        idle(2000);
        assertTrue(reader.isShown());
    }

    private static void idle(long millis)
    {
        // Advances the paused main looper's clock and runs every task due by then, so the 3 s
        // delay before the call is reached without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A 640x480 luminance preview frame with the text's QR code in the middle; the wings then close. */
    private void show(String text) throws Exception
    {
        // The code is drawn centred in the frame: (640 − 300) / 2 = 170 across and (480 − 300) / 2
        // = 90 down. Module (0, 0) therefore lands at index 90 * 640 + 170 = 57770.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        byte[] frame = new byte[640 * 480];
        // One byte per pixel, all white, so only the code's dark modules become 0.
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < 300; y++)
            for (int x = 0; x < 300; x++)
                if (code.get(x, y))
                    frame[(90 + y) * 640 + 170 + x] = 0;
        shadowOf(camera).invokePreviewCallback(frame);
        idle(400);
    }

    private void setLocation(double latitude, double longitude)
    {
        // The forged test shows that without this fix a valid scan warns "SŁABY GPS!" and records
        // nothing.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(main.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** The store's Volunteer object of that identifier, or null. */
    private JSONObject recorded(String identifier) throws Exception
    {
        // Reads the file itself rather than going through the app, to see exactly what the cloud
        // function wrote. It returns null when no element has that identifier.
        File file = new File(store.getRoot(), "Volunteer.json");
        JSONArray volunteers = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        for (int i = 0; i < volunteers.length(); i++)
            if (identifier.equals(volunteers.getJSONObject(i).getString("identifier")))
                return volunteers.getJSONObject(i);
        return null;
    }

    private static String dialogTitle()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null both when no dialog was ever shown and when the latest one is dismissed.
        return dialog == null || !dialog.isShowing() ? null
                : ((TextView) dialog.findViewById(R.id.tvPlayTitle)).getText().toString();
    }

    @Test
    public void aValidCodeIsRecordedDropsAPinAndCallsFirstThenAgainThenThanks() throws Exception
    {
        setLocation(52.2297, 21.0122);
        // Bounds the recorded lastScanDate, which is stored as ISO text in UTC and parsed back
        // below.
        long before = System.currentTimeMillis();
        show(VALID);
        assertFalse(reader.isShown());
        assertTrue(Host.waitFor(() -> map.getAnnotations().size() == 2)); // the pin drops
        JSONObject volunteer = recorded("id_hq");
        assertEquals(52.2297, volunteer.getJSONObject("location").getDouble("latitude"), 1e-4);
        assertEquals(21.0122, volunteer.getJSONObject("location").getDouble("longitude"), 1e-4);
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        long scanned = iso.parse(volunteer.getString("lastScanDate")).getTime();
        assertTrue(scanned >= before && scanned <= System.currentTimeMillis());
        Annotation pin = map.getAnnotations().get(0).getPoint().getLatitudeE6() > 51000000
                ? map.getAnnotations().get(0) : map.getAnnotations().get(1);
        assertEquals(52.2297, pin.getPoint().getLatitudeE6() / 1E6, 1e-5);
        assertEquals(21.0122, pin.getPoint().getLongitudeE6() / 1E6, 1e-5);
        // A scan made just now gets the first heart marker.
        assertEquals(R.drawable.mapa_serce_01, shadowOf(pin.getMarker()).getCreatedFromResId());

        // Nothing starts at once; ReCog starts only after 3 s, with first_use true on this first
        // scan.
        assertNull(shadowOf(main).getNextStartedActivity()); // the founder calls after 3 s
        idle(3000);
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(ReCog.class.getName(), call.getComponent().getClassName());
        assertTrue(call.getBooleanExtra("first_use", false));

        // The second scan updates the same volunteer, so the count stays 2. It waits instead for
        // the map to replace its pin list.
        reopenReader();
        List<Annotation> pins = map.getAnnotations();
        show(VALID);
        assertTrue(Host.waitFor(() -> map.getAnnotations() != pins));
        idle(3000);
        call = shadowOf(main).getNextStartedActivity();
        assertEquals(ReCog.class.getName(), call.getComponent().getClassName());
        // The default true makes a missing extra fail the check.
        assertFalse(call.getBooleanExtra("first_use", true));

        reopenReader();
        show(VALID);
        // The third scan shows the thanks dialog, and no call follows.
        assertTrue(Host.waitFor(() -> "STOKROTNE DZIĘKI!".equals(dialogTitle())));
        idle(3000);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aForgedCodeDoesNothingNoLocationWarnsACloudErrorToasts() throws Exception
    {
        // The reader stays open and no dialog appears.
        show("id_hq_" + HomeFragment.md5("id_xx_pl.balococ"));
        assertTrue(reader.isShown());
        assertNull(dialogTitle());

        // A valid code with no fix set yet: the reader closes on the GPS warning.
        show(VALID);
        assertFalse(reader.isShown());
        assertEquals("SŁABY GPS!", dialogTitle());
        Thread.sleep(200); // time for a background call, were one made
        idle(1000); // the wings open again
        assertNull(recorded("id_hq"));
        assertEquals(1, map.getAnnotations().size());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Dismissed so the reopened reader and later dialog checks start from no open dialog.
        ShadowDialog.getLatestDialog().dismiss();
        reopenReader();
        setLocation(52.2297, 21.0122);
        Host.write(new File(store.getRoot(), "Volunteer.json"), "not json"); // the cloud function fails
        show(VALID);
        // ParseQuery.read throws JSONException on that text, and ParseCloud answers it as a
        // ParseException. The screen shows this toast, adds no pin and starts no call.
        assertTrue(Host.waitFor(() -> "Brak połączenia z Internetem".equals(ShadowToast.getTextOfLatestToast())));
        idle(3000);
        assertEquals(1, map.getAnnotations().size());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
