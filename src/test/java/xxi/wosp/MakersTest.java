/*
 * Drives the meet-the-makers screen the way a user would: each test starts the app against an
 * empty volunteer store, taps bMakers on home and waits until the container shows
 * MeetTheMakersFragment. Buttons are looked up inside the overlay myPagerIndicator, and each
 * link-like button raises the WYCHODZISZ? dialog that answer settles before opened reads what was
 * launched. Paging is stepped by advancing the main looper's clock and calling computeScroll, so
 * the overlay's alpha and translation can be checked part-way through a scroll.
 */
package xxi.wosp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import xxi.wosp.gui.HomeFragment;
import xxi.wosp.gui.MainActivity;
import xxi.wosp.gui.MeetTheMakersFragment;

/** Meet the makers, opened from home as a user taps. */
@RunWith(RobolectricTestRunner.class)
public class MakersTest
{
    /**
     * A fresh folder for each test, so the store written in start never carries over between
     * tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity main;

    @Before
    public void start() throws Exception
    {
        // With no class pairs, parseStore only points the parse.dir property at the empty folder,
        // so every store query finds no class file.
        Host.parseStore(folder.getRoot()); // no volunteers
        main = Host.startMain();
    }

    private void openMakers()
    {
        main.findViewById(R.id.bMakers).performClick();
        // The screen switch is posted, so waitFor idles the looper until the container holds the
        // makers screen, failing after about 10 s.
        assertTrue(Host.waitFor(() -> Host.screen(main) instanceof MeetTheMakersFragment));
    }

    /** A button of the makers' overlay (the pages hold buttons of the same ids). */
    private View button(int id)
    {
        // Searching from the overlay finds its button and not a page's button of the same id,
        // which a search from the activity could return.
        return main.findViewById(R.id.myPagerIndicator).findViewById(id);
    }

    private void tap(int id)
    {
        button(id).performClick();
        // An always-true condition makes waitFor idle the main looper exactly once, so work posted
        // by the click (a dialog, a page change) runs before tap returns.
        Host.waitFor(() -> true);
    }

    /** The leave-app dialog the last tap showed: its title, then TAK (or WOLĘ ZOSTAĆ). */
    private void answer(boolean tak)
    {
        // getLatestDialog gives the most recently shown dialog anywhere, so answer must directly
        // follow the tap that raised it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("WYCHODZISZ?", ((TextView) dialog.findViewById(R.id.tvPlayTitle)).getText().toString());
        dialog.findViewById(tak ? R.id.bPlayOk : R.id.bPlayCancel).performClick();
        assertFalse(dialog.isShowing());
    }

    /** One drawing frame of the pager after the given time. */
    private void frameAfter(long millis)
    {
        // Advancing the looper clock and then calling computeScroll moves the pager to where its
        // scroller stands at that time, which is what drives the overlay's per-frame updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        ((ViewPager) main.findViewById(R.id.myPager)).computeScroll();
    }

    private Intent opened()
    {
        // Each call takes the next started intent not yet taken, or null when none was started, so
        // every launch is seen once.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void makersPagerGoAndInfoLinkLeavesAppOnlyOnTak()
    {
        openMakers();
        ViewPager pager = (ViewPager) main.findViewById(R.id.myPager);
        assertEquals(5, pager.getAdapter().getCount());
        View heartTwo = button(R.id.ivHeartTwo);
        View logoOne = button(R.id.ivLogoOne);
        // Before any paging the second heart is fully transparent and the first logo sits to the
        // right.
        assertEquals(0f, heartTwo.getAlpha(), 0);
        assertTrue(logoOne.getTranslationX() > 0); // waits off screen

        // bGo pages to 1 in 400 ms; the pictures follow each frame of the paging
        tap(R.id.bGo);
        assertEquals(1, pager.getCurrentItem());
        // Halfway through the 400 ms scroll the heart is only partly faded in; after the other 200
        // ms it is opaque and the logo has slid to 0.
        frameAfter(200);
        assertTrue(heartTwo.getAlpha() > 0 && heartTwo.getAlpha() < 1);
        frameAfter(200);
        assertEquals(1f, heartTwo.getAlpha(), 0);
        assertEquals(0f, logoOne.getTranslationX(), 0);

        tap(R.id.bInfo11);
        // WOLĘ ZOSTAĆ closes the dialog and starts nothing, so the same button can be tapped again
        // for the TAK path.
        answer(false);
        assertNull(opened());
        tap(R.id.bInfo11);
        answer(true);
        Intent link = opened();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://www.charity.example/final", link.getDataString());
    }

    @Test
    public void makersMailRateAndSmsForTheOperator()
    {
        openMakers();
        tap(R.id.bInfo33);
        answer(true);
        // The mail goes through a chooser, with the ACTION_SEND intent carried in its
        // EXTRA_INTENT.
        Intent chooser = opened();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {"hello@studio-one.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        tap(R.id.bRate);
        answer(true);
        assertEquals("https://play.google.com/store/apps/details?id=xxi.wosp", opened().getDataString());

        // the SMS button shows only on the operator whose network code is 06
        assertEquals(View.GONE, button(R.id.bPlaySend).getVisibility());
        // Back to home first, so the makers screen checked next is created after the operator is
        // set to network code 06.
        main.onBackPressed();
        assertTrue(Host.waitFor(() -> Host.screen(main) instanceof HomeFragment));
        shadowOf(main.getSystemService(TelephonyManager.class)).setNetworkOperator("26006");
        openMakers();
        assertEquals(View.VISIBLE, button(R.id.bPlaySend).getVisibility());
        // No dialog here: the SMS intent is read straight after the tap.
        tap(R.id.bPlaySend);
        Intent sms = opened();
        assertEquals("sms:8070", sms.getDataString());
        assertEquals("TAK", sms.getStringExtra("sms_body"));
    }
}
