/*
 * Drives the call screens under Robolectric. It covers ReCog's choice of ringing screen by Build
 * brand and release, the Android2x ringing and pick-up screens in detail, and every ringing and
 * pick-up screen in a loop. setUp makes each shadow media player report a 60 s length and names
 * file-descriptor sources by their offset. It also records the latest player created in a field
 * that the tests then read. Touch drags, proximity readings and looper idling play the user, the
 * sensor and the passing of time. Thread.sleep gives the clock-driven counters real time in which
 * to move.
 */
package xxi.wosp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import xxi.wosp.phone.Android2x;
import xxi.wosp.phone.Android2xPickUp;
import xxi.wosp.phone.Android4x;
import xxi.wosp.phone.Android4xPickUp;
import xxi.wosp.phone.AndroidHTC;
import xxi.wosp.phone.AndroidHTCPickUp;
import xxi.wosp.phone.AndroidMotorola;
import xxi.wosp.phone.AndroidMotorolaPickUp;
import xxi.wosp.phone.AndroidSamsung2x;
import xxi.wosp.phone.AndroidSamsung2xPickUp;
import xxi.wosp.phone.AndroidSony;
import xxi.wosp.phone.AndroidSonyPickUp;
import xxi.wosp.phone.ReCog;

/** The founder's call: ReCog's choice of ringing screen, ringing, answering, the pick-up screen. */
@RunWith(RobolectricTestRunner.class)
public class CallTest
{
    /**
     * Replaced by the create listener each time any screen makes a MediaPlayer; a test that needs
     * one particular player copies it before another can be made.
     */
    private MediaPlayer player;
    /**
     * Set only by addProximitySensor, and sense reads it, so that method must run before any
     * reading is sent.
     */
    private Sensor proximity;

    @Before
    public void setUp()
    {
        // The player plays a minute; a file descriptor's source is named by its offset in the resources.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Naming a descriptor source by its offset alone makes the source built in source() equal
        // the one the screen set, even though the two came from separately opened descriptors.
        DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
    }

    @Test
    public void reCogPicksTheRingingScreenByBrandAndVersion()
    {
        // Each row holds the Build brand, the release string and the expected ringing screen.
        // Motorola, Sony ("SEMC") and Samsung phones on 2.x each get their own screen, as does HTC
        // on 4.0.3. Motorola and Samsung on 4.x get Android4x. An unlisted brand, or a release
        // that is not a version number, gets Android2x.
        Object[][] phones = { { "motorola", "2.3.4", AndroidMotorola.class }, { "motorola", "4.0.4", Android4x.class },
                { "htc", "4.0.3", AndroidHTC.class }, { "SEMC", "2.3", AndroidSony.class },
                { "samsung", "2.3.6", AndroidSamsung2x.class }, { "samsung", "4.1.2", Android4x.class },
                { "lge", "2.2", Android2x.class }, { "lge", "VanillaIceCream", Android2x.class } };
        boolean first = false;
        for (Object[] phone : phones)
        {
            ShadowBuild.setBrand((String)phone[0]);
            ShadowBuild.setVersionRelease((String)phone[1]);
            // first alternates true, false, true and so on, so the rows check that first_use
            // passes through unchanged for both values.
            first = !first;
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReCog.class).putExtra("first_use", first);
            ReCog reCog = Robolectric.buildActivity(ReCog.class, intent).create().get();
            Intent next = shadowOf(reCog).getNextStartedActivity();
            assertEquals(phone[0] + " " + phone[1], ((Class<?>)phone[2]).getName(), next.getComponent().getClassName());
            // The default !first makes a missing extra fail the check, whichever value was sent.
            assertEquals(first, next.getBooleanExtra("first_use", !first));
            assertTrue(reCog.isFinishing());
        }
        // As HomeFragment starts it: no extras, the host's release ("15"), another brand.
        ShadowBuild.setBrand("google");
        ShadowBuild.setVersionRelease("15");
        // Built with no intent extras at all, so ReCog's own defaults decide the result.
        ReCog reCog = Robolectric.buildActivity(ReCog.class).create().get();
        Intent next = shadowOf(reCog).getNextStartedActivity();
        assertEquals(Android2x.class.getName(), next.getComponent().getClassName());
        // ReCog must pass first_use as true when none was given; the default false here makes a
        // missing extra fail.
        assertTrue(next.getBooleanExtra("first_use", false));
    }

    @Test
    public void ringingScreenNotifiesAnswersAndDeclines() throws Exception
    {
        // ring(true) takes the first-use path; the ringing screen posts its notification as soon
        // as it is set up.
        Android2x ring = ring(true);
        assertNotNull(notifications().getNotification(Android2x.NotificationID));
        ActivityController<Android2xPickUp> call = answer(ring);
        Android2xPickUp pickUp = call.get();
        // The first-use call plays a different recording from the later call in the next test,
        // which plays R.raw.drugiraz.
        assertEquals(source(R.raw.owsiak2), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        TextView time = pickUp.findViewById(R.id.timecount);
        // The clock text starts empty and is filled once counting begins; the next wait then
        // checks that it moves on by exactly one second.
        assertTrue(Host.waitFor(() -> time.length() > 0));
        int shown = seconds(time);
        assertTrue(Host.waitFor(() -> seconds(time) == shown + 1));
        // With no proximity sensor added, Back on the pick-up screen finishes it.
        pickUp.onBackPressed();
        assertTrue(pickUp.isFinishing());
        // Taken through destroy so that this call is gone before the next ringing screen is built.
        call.pause().stop().destroy();

        // A phone whose ringer is turned up.
        ((AudioManager)RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // With the ring stream turned up, the ringing screen plays its ringtone, which is read
        // from its private field.
        Android2x declined = ring(false);
        Ringtone ringtone = ReflectionHelpers.getField(declined, "ringtone");
        assertTrue(ringtone.isPlaying());
        // Dragging the decline head imgvP from x=290 to x=60 declines the call. This is the
        // reverse direction of the answer drag, which goes from 30 to 250. The screen finishes,
        // the ringtone stops, nothing is started and the notification is cancelled.
        drag(declined.findViewById(R.id.imgvP), 290, 60);
        assertTrue(declined.isFinishing());
        assertFalse(ringtone.isPlaying());
        assertNull(shadowOf(declined).getNextStartedActivity());
        assertNull(notifications().getNotification(Android2x.NotificationID));

        Android2x closed = ring(false);
        Ringtone closedRingtone = ReflectionHelpers.getField(closed, "ringtone");
        assertTrue(closedRingtone.isPlaying());
        // Back on a ringing screen also declines the call and silences the ringtone.
        closed.onBackPressed();
        assertTrue(closed.isFinishing());
        assertFalse(closedRingtone.isPlaying());
    }

    @Test
    public void pickUpScreenHoldsBlocksByProximityAndEnds() throws Exception
    {
        // Added before the call is answered, so the pick-up screen finds the sensor when it is set
        // up.
        addProximitySensor();
        ActivityController<Android2xPickUp> call = answer(ring(false));
        Android2xPickUp pickUp = call.get();
        assertEquals(source(R.raw.drugiraz), shadowOf(player).getDataSource());
        TextView time = pickUp.findViewById(R.id.timecount);
        View hold = pickUp.findViewById(R.id.hold);
        View end = pickUp.findViewById(R.id.butt2);
        assertTrue(Host.waitFor(() -> time.length() > 0));
        // Hold pauses the player and the clock: after 1.2 s of real time and an idle, the shown
        // seconds must be unchanged.
        hold.performClick();
        assertFalse(player.isPlaying());
        shadowOf(Looper.getMainLooper()).idle();
        int held = seconds(time);
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(held, seconds(time));
        // A second press on hold resumes playback, and the clock then moves on by exactly one
        // second from where it stopped.
        hold.performClick();
        assertTrue(player.isPlaying());
        assertTrue(Host.waitFor(() -> seconds(time) == held + 1));

        // At distance 0 the screen is blocked, so both End and Back are ignored and it keeps
        // running. At 5 the phone is away from the ear, and End finishes the call and stops the
        // player.
        sense(0);
        end.performClick();
        pickUp.onBackPressed();
        assertFalse(pickUp.isFinishing());
        sense(5);
        end.performClick();
        assertTrue(pickUp.isFinishing());
        assertFalse(player.isPlaying());
        call.pause().stop().destroy();
    }

    @Test
    public void everyRingingScreenOffersItsOwnCallAndStopsWithIt() throws Exception
    {
        // Each ringing screen is built directly, once as a first call and once as a later call, to
        // check the notification it posts.
        Class<?>[] screens = { Android2x.class, Android4x.class, AndroidHTC.class, AndroidMotorola.class, AndroidSamsung2x.class, AndroidSony.class };
        for (Class<?> screen : screens)
            for (boolean first : new boolean[] { true, false }) // a later call's notification opens that call
            {
                Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("first_use", first);
                ActivityController<? extends Activity> ring = Robolectric.buildActivity(screen.asSubclass(Activity.class), intent).setup();
                Notification shown = notifications().getNotification(Android2x.NotificationID);
                // The notification's content intent must carry the first_use value the screen was
                // started with; the default !first makes a missing extra fail.
                assertEquals(screen.getSimpleName(), first, shadowOf(shown.contentIntent).getSavedIntent().getBooleanExtra("first_use", !first));
                // Back declines the call, and the rest of the lifecycle runs before the counter
                // check.
                ring.get().onBackPressed();
                ring.pause().stop().destroy();
                assertStops(ring.get(), "animcounter"); // Samsung's ringing phone stops moving with its screen
            }
    }

    @Test
    public void everyPickUpScreenStaysBlockedNearTheEarAndLetsGoOfTheCall() throws Exception
    {
        addProximitySensor();
        Class<?>[] screens = { Android2xPickUp.class, Android4xPickUp.class, AndroidHTCPickUp.class, AndroidMotorolaPickUp.class, AndroidSamsung2xPickUp.class, AndroidSonyPickUp.class };
        // Each row holds the hold and speaker button ids of the screen at the same index; screens
        // whose row is null skip that part.
        int[][] holdAndSpeaker = { { R.id.hold, R.id.tog3 }, { R.id.pause, R.id.sound }, null, null, { R.id.hold, R.id.tog1 }, null };
        for (int i = 0; i < screens.length; i++)
        {
            String name = screens[i].getSimpleName();
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), screens[i]).putExtra("first_use", false);
            ActivityController<? extends Activity> call = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), intent).setup();
            Activity pickUp = call.get();
            // Copied because the player field is overwritten by the next screen's player.
            MediaPlayer played = player;
            sense(0);
            sense(0); // the sensor reports near twice
            // Near the ear, Back is ignored.
            pickUp.onBackPressed();
            assertFalse(name, pickUp.isFinishing());
            // Away from the ear again, the screen takes input once more.
            sense(5);
            if (holdAndSpeaker[i] != null) // a held call stays held on the speaker
            {
                pickUp.findViewById(holdAndSpeaker[i][0]).performClick();
                pickUp.findViewById(holdAndSpeaker[i][1]).performClick();
                assertFalse(name, played.isPlaying());
                pickUp.findViewById(holdAndSpeaker[i][0]).performClick(); // back from hold, with the clock going
            }
            pickUp.onBackPressed();
            assertTrue(name, pickUp.isFinishing());
            call.pause().stop().destroy();
            // After destroy the call's player must be released: END is the MediaPlayer state after
            // release().
            assertEquals(name, ShadowMediaPlayer.State.END, shadowOf(played).getState());
            // TimeCounter, on screens that have it, must not move once the screen is destroyed.
            assertStops(pickUp, "TimeCounter");
        }
    }

    /** Gives the phone a proximity sensor. */
    private void addProximitySensor()
    {
        // Both the feature flag and a registered sensor are set, so a screen that checks either
        // one finds a proximity sensor.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY, true);
        proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sensors()).addSensor(proximity);
    }

    /** The proximity sensor reads this distance (0: the phone is at the ear). */
    private void sense(float distance)
    {
        // Delivered to every registered listener, with the distance as the event's single value.
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { distance }).build());
    }

    private static SensorManager sensors()
    {
        return (SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /** The count in the field, if the screen has it, no longer moves once the screen is gone. */
    private static void assertStops(Activity screen, String field) throws InterruptedException
    {
        if (!ReflectionHelpers.hasField(screen.getClass(), field))
            return;
        shadowOf(Looper.getMainLooper()).idle();
        int count = ReflectionHelpers.getField(screen, field);
        // Between the two idles, a counter still scheduled on the main looper has 600 ms of real
        // time in which to change.
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getClass().getSimpleName(), count, (int)ReflectionHelpers.getField(screen, field));
    }

    /** Android2x as ReCog starts it on a phone of no known brand. */
    private static Android2x ring(boolean firstUse)
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Android2x.class).putExtra("first_use", firstUse);
        return Robolectric.buildActivity(Android2x.class, intent).setup().get();
    }

    /** Slides the answer head onto its target and opens the pick-up screen the ringing screen starts. */
    private static ActivityController<Android2xPickUp> answer(Android2x ring)
    {
        // The answer head imgvL is dragged from x=30 to x=250. The ringing screen must finish and
        // start Android2xPickUp, which is then built from that same intent, so it gets the same
        // first_use.
        drag(ring.findViewById(R.id.imgvL), 30, 250);
        assertTrue(ring.isFinishing());
        Intent next = shadowOf(ring).getNextStartedActivity();
        assertEquals(Android2xPickUp.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(Android2xPickUp.class, next).setup();
    }

    private static void drag(View view, float from, float to)
    {
        // A down, two moves and an up, with 50 ms of looper time after each so that any posted
        // animation or check can run.
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
        for (int i = 0; i < actions.length; i++)
        {
            // Every event is at y=10; only the down is at from, and the moves and the up are at
            // to.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], i == 0 ? from : to, 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The mm:ss count in seconds. */
    private static int seconds(TextView time)
    {
        String text = time.getText().toString();
        // Two-digit minutes, then seconds from 00 to 59. For example, "01:05" gives 1*60+5 = 65.
        assertTrue(text, text.matches("\\d\\d:[0-5]\\d"));
        return Integer.parseInt(text.substring(0, 2)) * 60 + Integer.parseInt(text.substring(3));
    }

    private static DataSource source(int raw)
    {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getResources().openRawResourceFd(raw);
        // Uses the same descriptor, offset and length that a screen would pass, so with setUp's
        // transform it matches the player's source.
        return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    private static org.robolectric.shadows.ShadowNotificationManager notifications()
    {
        return shadowOf((NotificationManager)RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
