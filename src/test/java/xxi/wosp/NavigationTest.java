/*
 * Exercises the home screen's play dialog, the round trip from home to four screens and back by
 * both back paths, and the analytics event logged when the counter screen opens. Screen changes
 * are settled by advancing the main looper's clock by a second instead of polling, so posted
 * transactions and fades finish before the checks. Views owned by the activity (bBack, bPlay) are
 * read across every screen change.
 */
package xxi.wosp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import xxi.wosp.gui.CounterFragment;
import xxi.wosp.gui.HomeFragment;
import xxi.wosp.gui.MainActivity;
import xxi.wosp.gui.MapFragment;
import xxi.wosp.gui.MeetTheMakersFragment;
import xxi.wosp.gui.NewsFragment;

/** The play dialog, navigation between home and the screens, analytics. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest
{
    private static void settle()
    {
        // A full second of looper time lets screen transitions and the play button's fade run to
        // their end; a plain idle would only run tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static Dialog tapPlay(MainActivity main)
    {
        main.findViewById(R.id.bPlay).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The title tells the play dialog apart from the WYCHODZISZ? leave dialog, which uses the
        // same view ids.
        assertEquals("POMAGASZ?", ((TextView)dialog.findViewById(R.id.tvPlayTitle)).getText().toString());
        return dialog;
    }

    @Test
    public void playDialogNoClosesYesOpensOperatorPage()
    {
        MainActivity main = Host.startMain();
        Dialog dialog = tapPlay(main);
        dialog.findViewById(R.id.bPlayCancel).performClick();
        assertFalse(dialog.isShowing());
        // Cancelling starts no activity.
        assertNull(shadowOf(main).getNextStartedActivity());

        dialog = tapPlay(main);
        dialog.findViewById(R.id.bPlayOk).performClick();
        assertFalse(dialog.isShowing());
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://www.play.pl/pl/promocja/play-karta/wspieram-wosp", page.getDataString());
    }

    @Test
    public void backButtonAndSystemBackReturnHomeFromEveryScreen()
    {
        MainActivity main = Host.startMain();
        // Both buttons belong to the activity, so the same two views are checked on every screen.
        View back = main.findViewById(R.id.bBack), play = main.findViewById(R.id.bPlay);
        assertEquals(View.GONE, back.getVisibility());
        int[] buttons = { R.id.bCounter, R.id.bNews, R.id.bMakers, R.id.bMap };
        Class<?>[] screens = { CounterFragment.class, NewsFragment.class, MeetTheMakersFragment.class, MapFragment.class };
        // Each screen is visited twice, left once by bBack and once by system Back: 8 round trips
        // in all.
        for (int i = 0; i < buttons.length; i++)
            for (boolean systemBack : new boolean[] { false, true })
            {
                // The label goes into every assertion message, so a failure names the screen and
                // the way back.
                String where = screens[i].getSimpleName() + (systemBack ? " system Back" : " bBack");
                // Looked up in the current screen's view, which must be home again at the start of
                // each round.
                Host.screen(main).getView().findViewById(buttons[i]).performClick();
                settle();
                Fragment screen = Host.screen(main);
                assertEquals(where, screens[i], screen.getClass());
                assertFalse(where, main.isHomeFragment());
                assertEquals(where, View.VISIBLE, back.getVisibility());
                // The makers screen hides bPlay; every other screen here keeps it.
                assertEquals(where, screen instanceof MeetTheMakersFragment ? View.GONE : View.VISIBLE, play.getVisibility());
                if (systemBack)
                    main.onBackPressed();
                else
                    back.performClick();
                // Checked before settling, while the leaving transition is still under way.
                if (screen instanceof MapFragment) // the still picture covers the map while it leaves
                    assertEquals(where, View.VISIBLE, screen.getView().findViewById(R.id.ivFakeMap).getVisibility());
                settle();
                assertTrue(where, Host.screen(main) instanceof HomeFragment);
                assertTrue(where, main.isHomeFragment());
                assertEquals(where, View.GONE, back.getVisibility());
                assertEquals(where, View.VISIBLE, play.getVisibility());
                // After settling bPlay is back at full opacity (within 0.01), including after the
                // makers screen hid it.
                assertEquals(where, 1f, play.getAlpha(), 0.01f);
            }
    }

    @Test
    public void counterScreenLogsItsEvent()
    {
        MainActivity main = Host.startMain();
        // Clearing earlier logs means only what the counter tap writes is searched.
        ShadowLog.clear();
        main.findViewById(R.id.bCounter).performClick();
        settle();
        // The event is found in the captured log under that tag by its exact message.
        assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(l -> l.msg.equals("logEvent In Sms")));
    }
}
