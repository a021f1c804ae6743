/*
 * Checks the app's start-up path and the test screen under Robolectric. The first test resolves
 * the package's launch intent and builds the splash from it. It then steps the main looper's clock
 * across the splash delay and builds MainActivity from the intent the splash started. Last, it
 * inspects the home fragment and where the map view sits. The second test clicks the test screen's
 * back button and checks that the screen finishes.
 */
package xxi.wosp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import xxi.wosp.gui.HomeFragment;
import xxi.wosp.gui.MainActivity;
import xxi.wosp.gui.Splash;

/** The launcher's splash leads to the home screen; the test screen closes on its button. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
    @Test
    public void launcherSplashOpensHomeAfterTwoSeconds()
    {
        // The launch intent is resolved from the manifest, so this also checks that Splash is the
        // declared entry point.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("xxi.wosp");
        assertEquals(Splash.class.getName(), launch.getComponent().getClassName());
        Splash splash = Robolectric.buildActivity(Splash.class, launch).setup().get();
        // 1500 ms is short of Splash's 2000 ms delay, so nothing has started yet; the further 600
        // ms brings the clock to 2100 ms and runs the posted start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Built from the intent the splash itself started, so MainActivity gets exactly what the
        // launcher path gives it; idle() then drains the looper before the screen is checked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Host.screen(main) instanceof HomeFragment);
        View home = Host.screen(main).getView();
        for (int id : new int[] { R.id.ivRosette, R.id.bMap, R.id.bCounter, R.id.bNews, R.id.bCamera, R.id.bMakers })
            assertTrue(home.findViewById(id).isShown());
        // The activity's map lies in the home screen's map frame.
        assertEquals(home.findViewById(R.id.rlMapContainer), main.getMapView().getParent());
    }

    @Test
    public void testScreenClosesOnItsButton()
    {
        Activity test = Robolectric.buildActivity(xxi.wosp.gui.Test.class).setup().get();
        View button = test.findViewById(R.id.bTestBack);
        assertTrue(button.isShown());
        assertFalse(test.isFinishing());
        // performClick runs the listener on this thread, so isFinishing can be checked right after
        // it.
        button.performClick();
        assertTrue(test.isFinishing());
    }
}
