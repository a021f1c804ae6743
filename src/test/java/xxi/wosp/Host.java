package xxi.wosp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;

import example.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

import xxi.wosp.gui.MainActivity;

/** What the tests share: the app started as its launcher leaves it, waits on its background work, the server stand-in and its feeds. */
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

    /** When every test feed's happenings run: from tomorrow, to the minute (the feed keeps minutes), for three hours. */
    public static final Date FEED_START = new Date((System.currentTimeMillis() / 60000 + 24 * 60) * 60000);
    public static final Date FEED_END = new Date(FEED_START.getTime() + 3 * 3600000);

    /** The dates of a test feed's happening as Happening.getDateString shows them: as the feed gives them. */
    public static String feedDates()
    {
        SimpleDateFormat shown = new SimpleDateFormat("dd. MMM HH:mm");
        return shown.format(FEED_START) + " - " + shown.format(FEED_END);
    }

    /**
     * A feed of happenings (name, category pairs) near Łódź, each from start to end, the category in
     * categoryTag ("categoryName" in the domestic feed, "category" abroad). Each happening of the feed
     * lies at its own point, 0.02° north-east of the one before, so the map puts the pins apart.
     */
    public static String feed(String categoryTag, String... namesAndCategories)
    {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        StringBuilder xml = new StringBuilder("<happenings>");
        for (int i = 0; i < namesAndCategories.length; i += 2)
        {
            int n = i / 2;
            xml.append("<happening happeningId=\"").append(n).append("\"><name>").append(namesAndCategories[i])
                    .append("</name><").append(categoryTag).append('>').append(namesAndCategories[i + 1]).append("</").append(categoryTag)
                    .append("><startDate>").append(iso.format(FEED_START)).append("</startDate><endDate>").append(iso.format(FEED_END))
                    .append("</endDate><lat>").append(String.format(Locale.ROOT, "%.2f", 51.7 + 0.02 * n))
                    .append("</lat><lon>").append(String.format(Locale.ROOT, "%.2f", 19.4 + 0.02 * n)).append("</lon></happening>");
        }
        return xml.append("</happenings>").toString();
    }

    /**
     * The events and counter server stand-in on port 80, serving a temporary folder; stopped after
     * each test.
     */
    public static class Server extends ExternalResource
    {
        private final TemporaryFolder folder = new TemporaryFolder();
        private StandInServer server;

        /** Writes the files given as name, text pairs (a null text leaves that file out: it answers 404), then starts. */
        public void serve(String... fileNamesAndTexts) throws IOException
        {
            for (int i = 0; i < fileNamesAndTexts.length; i += 2)
                if (fileNamesAndTexts[i + 1] != null)
                    write(new File(folder.getRoot(), fileNamesAndTexts[i]), fileNamesAndTexts[i + 1]);
            server = new StandInServer(folder.getRoot(), 80);
            server.start();
        }

        public File folder()
        {
            return folder.getRoot();
        }

        /** Stops the server (if running); the hosts then refuse connections. */
        public void stop()
        {
            if (server != null)
                server.stop();
            server = null;
        }

        @Override
        protected void before() throws Throwable
        {
            folder.create();
        }

        @Override
        protected void after()
        {
            stop();
            folder.delete();
        }
    }
}
