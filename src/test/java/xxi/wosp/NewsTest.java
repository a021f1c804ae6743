/*
 * Tests the news list, its detail page and the knock-knock list against a file-backed Parse store
 * written fresh for each test: three RSSEntry rows in mixed date order, an HTML template with six
 * %@ slots, a CSS rule and three KnockKnock rows with unordered identifiers. Dates come from the
 * test's start time cut to whole minutes, so each row's yyyy-MM-dd HH:mm text can be predicted.
 * The helpers open the list and wait for its header plus three rows, read one TextView from each
 * row, and tap rows through the adapter. Holding the ParseQuery class lock pauses the app
 * mid-load, and the package's NewsSorter is reached by reflection.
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
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.parse.ParseQuery;

import xxi.wosp.gui.KnockKnockFragment;
import xxi.wosp.gui.MainActivity;
import xxi.wosp.gui.NewsDetailFragment;
import xxi.wosp.gui.NewsFragment;
import xxi.wosp.model.News;

/** The news list, the news detail and the knock-knock list, opened from home as a user taps. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Captured once per test instance, so entry dates and expected row dates come from the same
     * instant.
     */
    private final long now = System.currentTimeMillis();
    private MainActivity main;

    /**
     * The detail test shows the six %@ slots filled in order: CSS, link, title, image, date,
     * content. Identifiers 2, 10, 1 would sort as text into 1, 10, 2 but as numbers into 10, 2, 1,
     * which is what the knock-knock test tells apart.
     */
    @Before
    public void store() throws Exception
    {
        // listed oldest in the middle, so only sorting by date gives newest first
        Host.parseStore(folder.getRoot(),
                "RSSEntry", "[" + entry("A", "Wczoraj", 24) + "," + entry("B", "Tydzień temu", 168) + ","
                        + entry("C", "Przed chwilą", 1) + "]",
                "HTML", "[{\"objectId\":\"h\",\"string\":\"<style>%@</style><a href=\\\"%@\\\">%@</a>"
                        + "<img src=\\\"%@\\\"/><p>%@</p><div>%@</div>\"}]",
                "CSS", "[{\"objectId\":\"c\",\"string\":\"p { width: 50% }\"}]",
                "KnockKnock", "[{\"objectId\":\"k1\",\"identifier\":2,\"title\":\"Dwa\",\"body\":\"b2\"},"
                        + "{\"objectId\":\"k2\",\"identifier\":10,\"title\":\"Dziesięć\",\"body\":\"b10\"},"
                        + "{\"objectId\":\"k3\",\"identifier\":1,\"title\":\"Jeden\",\"body\":\"b1\"}]");
        // Started after the store files exist, so the app's first queries find them.
        main = Host.startMain();
    }

    private String entry(String id, String title, int hoursAgo)
    {
        // The escaped quotes stay inside the JSON string; the '+' in the content matters to how
        // the detail test decodes the page.
        return "{\"objectId\":\"" + id + "\",\"title\":\"" + title + "\",\"link\":\"http://news.example/" + id
                + "\",\"date\":\"" + iso(date(hoursAgo)) + "\",\"content\":\"<b>" + title
                + " + więcej</b> <a href=\\\"http://news.example/more\\\">tu</a>\"}";
    }

    /**
     * Example: with now at 10:17:45 and hoursAgo 24, this gives yesterday 10:17:00; hoursAgo * 60L
     * is computed as a long.
     */
    private Date date(int hoursAgo)
    {
        // whole minutes, as the rows show them
        return new Date((now / 60000 - hoursAgo * 60L) * 60000);
    }

    private static String iso(Date date)
    {
        // UTC with a literal Z, matching the instant the ISO text names.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static String shown(Date date)
    {
        // Formats in the default time zone, so the expected text is the local time of the same
        // instant the store holds in UTC.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
    }

    /** Home bNews → the list, once its rows arrived (child 0 is the header). */
    private ListView openNews()
    {
        main.findViewById(R.id.bNews).performClick();
        assertTrue(Host.waitFor(() -> Host.screen(main) instanceof NewsFragment));
        ListView list = (ListView) main.findViewById(R.id.lvNews);
        // Four children: the header at 0 and the three entries.
        assertTrue(Host.waitFor(() -> list.getChildCount() == 4));
        return list;
    }

    private static List<String> rows(ListView list, int text)
    {
        List<String> rows = new ArrayList<>();
        // Starting at 1 skips the header.
        for (int i = 1; i < list.getChildCount(); i++)
            rows.add(((TextView) list.getChildAt(i).findViewById(text)).getText().toString());
        return rows;
    }

    private void tapRow(ListView list, int row)
    {
        // Position and id come from the adapter, which counts the header as 0, so row 1 is the
        // first entry.
        list.performItemClick(list.getChildAt(row), row, list.getAdapter().getItemId(row));
    }

    @Test
    public void newsListNewestFirstWithDatesAndRowOpensItsDetail()
    {
        ListView list = openNews();
        // Stored order is A, B, C; newest first gives C, A, B.
        assertEquals(List.of("Przed chwilą", "Wczoraj", "Tydzień temu"), rows(list, R.id.tvTitle));
        assertEquals(List.of(shown(date(1)), shown(date(24)), shown(date(168))), rows(list, R.id.tvDate));

        // Row 2 is the second entry, Wczoraj, whose objectId is A.
        tapRow(list, 2);
        assertTrue(Host.waitFor(() -> Host.screen(main) instanceof NewsDetailFragment));
        assertEquals("A", Host.screen(main).getArguments().getString("id"));

        // Back: the kept rows are shown again without asking the store (now empty)
        new File(folder.getRoot(), "RSSEntry.json").delete();
        // The class file was deleted just before, so any rows shown after going back must be ones
        // the list kept.
        main.onBackPressed();
        assertTrue(Host.waitFor(() -> Host.screen(main) instanceof NewsFragment));
        ListView again = (ListView) main.findViewById(R.id.lvNews);
        assertTrue(Host.waitFor(() -> again.getChildCount() == 4));
        assertEquals(List.of("Przed chwilą", "Wczoraj", "Tydzień temu"), rows(again, R.id.tvTitle));
    }

    @Test
    public void newsDetailShowsEntryInTemplateAndLinkLeavesAppOnlyOnTak() throws Exception
    {
        tapRow(openNews(), 1);
        assertTrue(Host.waitFor(() -> Host.screen(main) instanceof NewsDetailFragment));
        WebView web = (WebView) main.findViewById(R.id.wvContent);
        // The template, CSS and entry arrive before the page is loaded, so the test waits until
        // the WebView has received data.
        assertTrue(Host.waitFor(() -> shadowOf(web).getLastLoadData() != null));

        // the WebView reads the data as a data: URL, which decodes %XX alone (a '+' stays a '+')
        String page = URLDecoder.decode(shadowOf(web).getLastLoadData().data.replace("+", "%2B"), "UTF-8");
        // The entry's HTML with the JSON escapes removed and the '+' kept.
        String content = "<b>Przed chwilą + więcej</b> <a href=\"http://news.example/more\">tu</a>";
        // The image is a base64 JPEG data URL whose exact bytes are not fixed, so a
        // character-class pattern sits between the two quoted literals.
        assertTrue(page, Pattern.matches(Pattern.quote("<style>p { width: 50% }</style>"
                + "<a href=\"http://news.example/C\">Przed chwilą</a><img src=\"data:image/jpg;base64,")
                + "[A-Za-z0-9+/]+=*" + Pattern.quote("\"/><p>" + shown(date(1)) + "</p><div>" + content + "</div>"),
                page));

        // a tapped link asks first; WOLĘ ZOSTAĆ stays, TAK opens it
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://news.example/more"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("WYCHODZISZ?", ((TextView) dialog.findViewById(R.id.tvPlayTitle)).getText().toString());
        dialog.findViewById(R.id.bPlayCancel).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());

        // The same call raises a new dialog, answered with TAK this time.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://news.example/more");
        ShadowDialog.getLatestDialog().findViewById(R.id.bPlayOk).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://news.example/more", opened.getDataString());
    }

    @Test
    public void newsHeaderOpensKnockKnocksHighestIdentifierFirst()
    {
        ListView news = openNews();
        // Child 0, the header, opens the knock-knock list.
        news.getChildAt(0).performClick();
        assertTrue(Host.waitFor(() -> Host.screen(main) instanceof KnockKnockFragment));
        ListView knocks = (ListView) main.findViewById(R.id.lvKnockKnock);
        assertTrue(Host.waitFor(() -> knocks.getChildCount() == 4));
        // Ordered by numeric identifier, highest first: 10, 2, 1.
        assertEquals(List.of("Dziesięć", "Dwa", "Jeden"), rows(knocks, R.id.tvTitle));
        assertEquals(List.of("b10", "b2", "b1"), rows(knocks, R.id.tvBody));
    }

    @Test
    public void listsWhoseLoadAPauseCutShortLoadOnResume()
    {
        // Built here instead of by startMain so the test keeps the controller and can pause and
        // resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        ListView news = pauseWhileLoading(controller, main.findViewById(R.id.bNews), R.id.lvNews);
        assertTrue(Host.waitFor(() -> news.getChildCount() == 4));
        // The header of the now filled news list starts the second load.
        ListView knocks = pauseWhileLoading(controller, news.getChildAt(0), R.id.lvKnockKnock);
        assertTrue(Host.waitFor(() -> knocks.getChildCount() == 4));
    }

    /** Taps, lets the screen it opens ask the store, and pauses the app before the store answers; then resumes. */
    private ListView pauseWhileLoading(ActivityController<MainActivity> controller, View tapped, int list)
    {
        // The lock spans the tap, one looper pass and the pause, so the screen's query has been
        // sent but cannot be answered until after onPause.
        synchronized (ParseQuery.class) // the store answers no query while this is held
        {
            tapped.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            controller.pause();
        }
        // Released and resumed: the list fills only if resuming starts its load again.
        controller.resume();
        // Looked up after resuming, from the activity.
        return (ListView) main.findViewById(list);
    }

    @Test
    public void undatedNewsComeAfterTheDatedOnes() throws Exception
    {
        // NewsSorter is reached through its class name and no-argument constructor by reflection,
        // with no direct reference to it.
        Comparator<News> sorter = ReflectionHelpers.callConstructor(Class.forName("xxi.wosp.gui.NewsSorter").asSubclass(Comparator.class));
        // Empty ids; undated never gets a date.
        News newer = new News(""), undated = new News(""), older = new News("");
        newer.setDate(date(1));
        older.setDate(date(24));
        List<News> list = new ArrayList<>(List.of(newer, undated, older));
        Collections.sort(list, sorter);
        // Before reversal the order is undated, older, newer, so the sorter puts undated first and
        // dates ascending.
        Collections.reverse(list); // as NewsFragment lists them
        assertEquals(List.of(newer, older, undated), list);
    }

    @Test
    public void unreadableNewsStoreLeavesTheListEmpty() throws Exception
    {
        // Overwrites the RSSEntry file written in store, so the first query gets data that is not
        // JSON.
        Host.write(new File(folder.getRoot(), "RSSEntry.json"), "not json");
        main.findViewById(R.id.bNews).performClick();
        assertTrue(Host.waitFor(() -> Host.screen(main) instanceof NewsFragment));
        ListView list = (ListView) main.findViewById(R.id.lvNews);
        long until = System.currentTimeMillis() + 500; // the store answers within milliseconds
        // The condition turns true only after 500 ms, so waitFor keeps idling the looper that long
        // and any answer is delivered first.
        Host.waitFor(() -> System.currentTimeMillis() > until);
        // At most one child: the header alone, or nothing at all.
        assertTrue(list.getChildCount() <= 1); // no rows, and no crash
    }
}
