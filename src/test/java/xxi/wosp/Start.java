package xxi.wosp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.Button;

import example.StandInServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import xxi.wosp.gui.MainActivity;
import xxi.wosp.gui.Splash;
import xxi.wosp.model.Model;

/**
 * The start (not a test): runs the app in its host, Robolectric, as a user opens it. The event and
 * counter server stand-in serves stubs/data/server on 127.0.0.1:80, the Parse stand-in reads
 * stubs/data/parse; the launcher activity Splash is launched and followed into MainActivity, then
 * what the home screen shows is printed. Run it with: mvn -B -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    public static void main(String[] args) throws Exception
    {
        StandInServer server = new StandInServer(new File("stubs/data/server"), 80);
        server.start();
        Result result;
        try
        {
            result = JUnitCore.runClasses(Start.class);
        }
        finally
        {
            server.stop();
        }
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void open() throws Exception
    {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            next = shadowOf(splash).getNextStartedActivity();
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The feeds and the volunteers load in the background and answer on the main thread.
        for (int i = 0; i < 50; i++)
        {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Fragment screen = main.getSupportFragmentManager().findFragmentById(R.id.llContainer);
        System.out.println("Screen: " + main.getClass().getSimpleName() + " showing "
                + screen.getClass().getSimpleName());
        int[] buttons = { R.id.bMap, R.id.bCounter, R.id.bNews, R.id.bCamera, R.id.bMakers };
        StringBuilder texts = new StringBuilder();
        for (int id : buttons)
            texts.append(" [").append(((Button)main.findViewById(id)).getText()).append(']');
        System.out.println("Buttons:" + texts);
        System.out.println("Happenings loaded: " + Model.getInstance().getAllHappenings().size());
        System.out.println("Volunteer pins on the home map: " + main.getMapView().getAnnotations().size());
    }
}
