/*
 * Tests feed loading when MainActivity starts. The Host.Server rule serves happenings.xml and
 * abroad.xml, and the tests check the files kept under XXIWOSP in external storage and the
 * happenings held by the Model singleton. Model is emptied before each test because it outlives
 * every activity, and the default time zone is put back after each test. The cases are: both feeds
 * served, and both failing by 404 or by a body cut short. They also cover no network, a happening
 * whose latitude cannot be read, and feeds that arrive after the map is open.
 */
package xxi.wosp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import xxi.wosp.gui.HomeFragment;
import xxi.wosp.gui.MainActivity;
import xxi.wosp.gui.MapFragment;
import xxi.wosp.model.Happening;
import xxi.wosp.model.Model;

/** MainActivity.onCreate downloads both event feeds into XXIWOSP/ and parses them into Model. */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest
{
    @Rule
    public Host.Server server = new Host.Server();

    /**
     * Captured when the test object is made, before any test changes the default zone.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void emptyModel()
    {
        // Model is a singleton shared by all tests, so happenings from an earlier test would
        // otherwise be counted here.
        Model.getInstance().clearAllHappenings();
        Model.getInstance().clearAllHappeningsAbroad();
    }

    @After
    public void restoreZone()
    {
        TimeZone.setDefault(zone);
    }

    @Test
    public void bothFeedsAreDownloadedAndParsed() throws Exception
    {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+1")); // a phone in Poland in January; the @After puts the zone back
        // Host.feed is given the category tag name and then name and category pairs; the domestic
        // feed uses categoryName, and the abroad feed uses category.
        server.serve("happenings.xml", Host.feed("categoryName", "Koncert", "kultura koncert", "Bieg", "sport biegi"),
                "abroad.xml", Host.feed("category", "Londyn", "kultura inne"));
        Host.startMain();
        assertTrue(Host.waitFor(() -> names().size() == 3));

        // The downloaded bodies are kept as isconf.xml for the domestic feed and isabroad.xml for
        // the abroad one.
        assertTrue(read("isconf.xml").contains("<name>Bieg</name>"));
        assertTrue(read("isabroad.xml").contains("<name>Londyn</name>"));
        // A set is compared because the order of the two domestic happenings is not fixed here;
        // the abroad one must come after both.
        assertEquals(Set.of("Koncert", "Bieg"), Set.copyOf(names().subList(0, 2))); // domestic first, then abroad
        assertEquals("Londyn", names().get(2));
        Map<String, String> categories = Map.of("Koncert", "kultura koncert", "Bieg", "sport biegi", "Londyn", "kultura inne");
        for (Happening h : Model.getInstance().getAllHappenings())
        {
            assertEquals(categories.get(h.getName()), h.getCategory());
            // Each happening's date string is checked against Host.feedDates(), under the GMT+1
            // zone set above.
            assertEquals(Host.feedDates(), h.getDateString());
        }
    }

    @Test
    public void failedDownloadsRestoreTheKeptFeeds() throws Exception
    {
        keep(Host.feed("categoryName", "Stary koncert", "kultura koncert"), Host.feed("category", "Stary Londyn", "kultura inne"));
        server.serve("happenings.xml", null, "abroad.xml", null); // the server has lost its data: both feeds answer 404
        Host.startMain();
        // Both downloads fail, so the kept files must stay in place and be parsed, domestic first.
        assertTrue(Host.waitFor(() -> names().equals(Arrays.asList("Stary koncert", "Stary Londyn"))));

        assertTrue(read("isconf.xml").contains("Stary koncert"));
        assertTrue(read("isabroad.xml").contains("Stary Londyn"));

        // a connection that drops partway through each feed
        server.stop();
        emptyModel();
        // Port 80 is taken directly, so each feed request gets the headers and the start of a
        // chunk, and then its socket closes.
        try (ServerSocket cut = new ServerSocket(80))
        {
            cut.setSoTimeout(10000);
            Thread answers = new Thread(() -> {
                // Two connections are accepted, one for each feed.
                for (int i = 0; i < 2; i++)
                    try (Socket feed = cut.accept())
                    {
                        BufferedReader request = new BufferedReader(new InputStreamReader(feed.getInputStream()));
                        // Reads request lines up to the blank line that ends the headers, so the
                        // reply comes only after the full request.
                        while (!request.readLine().isEmpty())
                            ;
                        // The chunk announces 0x400 = 1024 bytes, but only 23 follow before the
                        // socket closes, so the body is cut mid-chunk with its XML left open.
                        feed.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n<happenings><happening>".getBytes());
                    }
                    catch (IOException e)
                    {
                        throw new RuntimeException(e);
                    }
            });
            answers.start();
            Host.startMain();
            assertTrue(Host.waitFor(() -> names().equals(Arrays.asList("Stary koncert", "Stary Londyn"))));
            // Waits until both requests have been taken before the socket closes.
            answers.join();
        }
    }

    @Test
    public void offlineTheKeptFeedsAreParsed() throws Exception
    {
        keep(Host.feed("categoryName", "Stary koncert", "kultura koncert"), Host.feed("category", "Stary Londyn", "kultura inne"));
        server.serve("happenings.xml", Host.feed("categoryName", "Nowy koncert", "kultura koncert"),
                "abroad.xml", Host.feed("category", "Nowy Londyn", "kultura inne"));
        // Both network types report disconnected, so the new feeds the server offers must not be
        // fetched.
        offline();

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

        // Checked right after setup with no waiting: offline, the kept feeds are parsed without
        // any download.
        assertEquals(Arrays.asList("Stary koncert", "Stary Londyn"), names());
        assertTrue(read("isconf.xml").contains("Stary koncert"));
        // No temp.xml may remain after an offline start.
        assertFalse(new File(feeds(), "temp.xml").exists());
    }

    @Test
    public void aHappeningWithAnUnreadablePlaceEndsItsFeedNotTheApp() throws Exception
    {
        String unreadable = "<lat>brak</lat>"; // in place of the second happening's latitude
        keep(Host.feed("categoryName", "Koncert", "kultura koncert", "Bieg", "sport biegi").replace("<lat>51.72</lat>", unreadable),
                Host.feed("category", "Londyn", "kultura inne", "Paryż", "kultura inne").replace("<lat>51.72</lat>", unreadable));
        offline();
        MainActivity main = Host.startMain();
        // Each feed keeps the happening parsed before the unreadable one and drops what follows,
        // and the home screen still opens.
        assertEquals(Arrays.asList("Koncert", "Londyn"), names());
        assertTrue(Host.screen(main) instanceof HomeFragment);
    }

    private static void offline()
    {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each network type gets a disconnected NetworkInfo, so the app finds no connection on
        // either one.
        for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE })
            shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void shownMapRedrawsItsPinsWhenParsingEnds() throws Exception
    {
        server.serve("happenings.xml", Host.feed("categoryName", "Koncert", "kultura koncert", "Bieg", "sport biegi"),
                "abroad.xml", Host.feed("category", "Londyn", "kultura inne"));
        List<Runnable> downloads = new ArrayList<Runnable>();
        // AsyncTask work is collected in the list instead of being run, so the map opens with no
        // pins. Running the list afterwards parses the feeds, and the open map must then show
        // three pins.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add); // the feeds come after the user opens the map
        MainActivity main = Host.startMain();
        main.findViewById(R.id.bMap).performClick();
        Host.waitFor(() -> Host.screen(main) instanceof MapFragment);
        assertEquals(0, main.getMapView().getAnnotations().size());

        downloads.forEach(Runnable::run);
        assertTrue(Host.waitFor(() -> main.getMapView().getAnnotations().size() == 3));
    }

    /** Feeds kept in external storage from an earlier start. */
    private void keep(String happenings, String abroad) throws IOException
    {
        Host.write(new File(feeds(), "isconf.xml"), happenings);
        Host.write(new File(feeds(), "isabroad.xml"), abroad);
    }

    private static List<String> names()
    {
        return Model.getInstance().getAllHappenings().stream().map(Happening::getName).toList();
    }

    private static File feeds()
    {
        // The XXIWOSP folder in external storage, where the feeds are kept between starts.
        return new File(Environment.getExternalStorageDirectory(), "XXIWOSP");
    }

    private static String read(String name) throws IOException
    {
        // Read as UTF-8 so that names such as "Paryż" compare intact.
        return new String(Files.readAllBytes(new File(feeds(), name).toPath()), "UTF-8");
    }
}
