/*
 * Tests the counter screen reached from bCounter. The total stored in the CounterValue preferences
 * shows at once. An amount.txt served by the Host.Server rule replaces it and rolls the tiles. A
 * fetch cut off by a pause runs again on resume, and an unreadable or missing answer keeps the
 * stored total. digits() reads back what each tile shows, and refresh() steps through one fetch
 * cycle.
 */
package xxi.wosp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.nineoldandroids.animation.ValueAnimator;

import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import xxi.wosp.gui.CounterFragment;
import xxi.wosp.gui.MainActivity;
import xxi.wosp.views.CounterView;

/** The counter screen, opened from the home screen's bCounter. */
@RunWith(RobolectricTestRunner.class)
public class CounterTest
{
    /**
     * The label shown once a fetch ends, whether or not it brought a usable amount.
     */
    private static final String DONE = "TYLE ZEBRALIŚMY W CIAGU XXI FINAŁU";
    @Rule
    public Host.Server server = new Host.Server();

    /** Animations an earlier test left running would stall nineoldandroids' frame loop here. */
    @Before
    public void forgetEarlierAnimations()
    {
        ValueAnimator.clearAllAnimations();
    }

    @Test
    public void storedTotalAtOnceThenServedAmountRollsOn() throws Exception
    {
        // The stored 1234 appears padded to eight tiles before any fetch; the served 12345 then
        // replaces it both in preferences and on the tiles.
        stored().edit().putInt("AMOUNT", 1234).commit();
        server.serve("amount.txt", "12345");
        MainActivity main = Host.startMain();
        openCounter(main);
        assertEquals("00001234", digits(main));

        refresh(main);
        assertEquals(12345, stored().getInt("AMOUNT", 0));
        assertEquals("00012345", digits(main));

        CounterView counter = (CounterView) main.findViewById(R.id.counter);
        counter.setValue(98765432);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Setting a value mid-roll must end on the newer value, not on the first.
        counter.setValue(13572468); // a new value while the tiles still roll
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("13572468", digits(main));

        // A click on bTest puts a value in its own text, and that value must end the counter's
        // digits.
        main.findViewById(R.id.bTest).performClick();
        String value = ((TextView) main.findViewById(R.id.bTest)).getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(value + " on " + digits(main), digits(main).endsWith(value)); // the tiles of its leading zeros don't roll
    }

    @Test
    public void aFetchCutShortByAPauseRunsAgainOnResume() throws Exception
    {
        stored().edit().putInt("AMOUNT", 1234).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        openCounter(main);
        try (ServerSocket silent = new ServerSocket(80)) // takes the fetch and never answers
        {
            // Gives the fetch ten seconds to connect before accept throws.
            silent.setSoTimeout(10000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
            try (Socket fetch = silent.accept())
            {
                controller.pause(); // the screen goes off while the fetch waits
            }
        }
        // Once paused, the screen's isRefreshing flag must drop, even though the connection closed
        // with no answer.
        Fragment counter = Host.screen(main);
        assertTrue(Host.waitFor(() -> !(Boolean) ReflectionHelpers.getField(counter, "isRefreshing"))); // the heart stops beating

        server.serve("amount.txt", "12345");
        // Resume must fetch again, now answered by the rule's server, and end with the done label.
        controller.resume();
        assertTrue(Host.waitFor(() -> stored().getInt("AMOUNT", 0) == 12345));
        assertEquals(DONE, ((TextView) main.findViewById(R.id.tvRefresh)).getText().toString());
    }

    @Test
    public void garbageOrNoAnswerKeepsTheStoredTotal() throws Exception
    {
        stored().edit().putInt("AMOUNT", 4321).commit();
        // A non-numeric answer leaves the stored 4321 and the tiles as they were.
        server.serve("amount.txt", "brak danych");
        MainActivity main = Host.startMain();
        openCounter(main);
        refresh(main);
        assertEquals(4321, stored().getInt("AMOUNT", 0));
        assertEquals("00004321", digits(main));

        main.findViewById(R.id.bBack).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the screens slide
        // With the server stopped the fetch gets no answer, and the stored total must still stand.
        server.stop();
        openCounter(main);
        refresh(main);
        assertEquals(4321, stored().getInt("AMOUNT", 0));
        assertEquals("00004321", digits(main));
    }

    private static void openCounter(MainActivity main)
    {
        main.findViewById(R.id.bCounter).performClick();
        assertTrue(Host.waitFor(() -> Host.screen(main) instanceof CounterFragment));
    }

    /** The fetch starts 800 ms after the screen opens; the label changes when it ends, then the digits roll. */
    private static void refresh(MainActivity main)
    {
        TextView label = (TextView) main.findViewById(R.id.tvRefresh);
        // The label is still the in-progress text, since the fetch has not started yet.
        assertEquals("ODŚWIEŻAM...", label.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertTrue(Host.waitFor(() -> label.getText().toString().equals(DONE)));
        // 30 s of looper time lets the tile rolls finish before the digits are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    }

    /** The digit each tile shows: its bottom text once it has rolled in, else its centre text. */
    private static String digits(MainActivity main)
    {
        ViewGroup counter = (ViewGroup) main.findViewById(R.id.counter);
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < counter.getChildCount(); i++)
        {
            View bottom = counter.getChildAt(i).findViewById(R.id.tvBottom);
            // A tile counts as rolled once its bottom text is visible and has slid to a
            // translation of 0.
            boolean rolled = bottom.getVisibility() == View.VISIBLE && bottom.getTranslationY() == 0;
            digits.append(((TextView) counter.getChildAt(i).findViewById(rolled ? R.id.tvBottom : R.id.tvCenter)).getText());
        }
        return digits.toString();
    }

    private static SharedPreferences stored()
    {
        return RuntimeEnvironment.getApplication().getSharedPreferences("CounterValue", 0);
    }
}
