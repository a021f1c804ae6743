package xxi.wosp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import xxi.wosp.gui.MainActivity;

/** What the tests share: the app started as its launcher leaves it, and waits on its background work. */
public final class Host
{
    private Host()
    {
    }

    /** Runs the main looper, and lets background threads answer, until the condition holds (10 s at most). */
    public static boolean waitFor(BooleanSupplier condition)
    {
        for (int i = 0; i < 1000; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** MainActivity created, started and resumed, with its layout done. */
    public static MainActivity startMain()
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The screen now shown in llContainer. */
    public static Fragment screen(MainActivity main)
    {
        return main.getSupportFragmentManager().findFragmentById(R.id.llContainer);
    }

    /** Points the Parse stand-in at the folder and writes the class files given as name, JSON pairs. */
    public static void parseStore(File folder, String... classesAndJson) throws IOException
    {
        System.setProperty("parse.dir", folder.getPath());
        for (int i = 0; i < classesAndJson.length; i += 2)
            write(new File(folder, classesAndJson[i] + ".json"), classesAndJson[i + 1]);
    }

    public static void write(File file, String text) throws IOException
    {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
