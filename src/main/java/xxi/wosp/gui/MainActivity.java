/*
 * Hosts the app's screens in one container view, swapping fragments through the support fragment
 * manager and animating the back and play buttons as screens change. On creation it builds a
 * shared map view and stores itself in a static field for other classes to reach. It adds the home
 * fragment only when no saved state is passed in, subscribes to push messages, and then syncs two
 * XML event files. When no Wi-Fi or mobile link is connected, each sync parses the file already on
 * external storage. Otherwise it downloads a fresh copy on a background task and keeps a backup to
 * restore if the download leaves no file. After parsing, the map fragment redraws its pins if it
 * is the one showing.
 */
package xxi.wosp.gui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sybevo.polaris.PolarisMapView;
import com.flurry.android.FlurryAgent;
import com.parse.PushService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import xxi.wosp.R;
import xxi.wosp.tools.AnimationHelper;
import xxi.wosp.tools.CopyFile;
import xxi.wosp.tools.Downloader;
import xxi.wosp.tools.XmlHandler;
import xxi.wosp.tools.XmlHandlerAbroad;

public class MainActivity extends FragmentActivity implements View.OnClickListener
{
    /**
     * Set in each onCreate, so getInstance returns null before the first one and the newest
     * activity after a recreate.
     */
    private static MainActivity ourInstance;
    /**
     * Created with the key from resources; getMapView hands it out, and onStart and onStop pass
     * the activity's lifecycle on to it.
     */
    private PolarisMapView mActivityMapView;
    /**
     * Static and reassigned in each onCreate; the parse callbacks use it to find the fragment now
     * shown in llContainer.
     */
    private static FragmentManager fragmentManager;
    /**
     * Cached container fragment. Its readers refresh it with findFragmentById first.
     */
    private Fragment currentFragment;
    private ImageView bBack;
    private Button bPlay;
    /**
     * Attributes of the play dialog's window, kept so the OK branch can swap the exit animation
     * before cancelling.
     */
    private WindowManager.LayoutParams lpDialog;
    /**
     * Built anew on each play click; the cancel and OK branches rely on it because their buttons
     * exist only inside this dialog.
     */
    private Dialog alertPlay;
    private XmlHandler xmlHandler;
    private XmlHandlerAbroad xmlHandlerAbroad;
    /**
     * Query for events sorted by distance from a fixed point with a radius filter, up to 2000
     * rows; RefreshXMLTask saves the result as isconf.xml.
     */
    private static final String XML_URI = "http://events.example/happenings/select/?wt=xslt&tr=102&sfield=venueGeom&pt=51.76784,19.467773&fq=%7B!geofilt%20d=800%7D&sort=geodist%28%29%20asc&q=endDate:%5BNOW%20TO%20*%5D&rows=2000";
    /**
     * RefreshXMLAbroadTask fills the %s with the current date as eight digits (yyyyMMdd), so each
     * day names a different remote file.
     */
    private static final String XML_URI_ABROAD = "http://events.example/static/%s_events.xml";

    /**
     * Static access point for other classes; null until the first onCreate has run.
     */
    public static MainActivity getInstance()
    {
        return ourInstance;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mActivityMapView = new PolarisMapView(this, getString(R.string.map_key));
        ourInstance = this;

        /*
        * Setting new layout.
        */
        setContentView(R.layout.activity_main);

        //turn on fragment
        fragmentManager = getSupportFragmentManager();
        // A null bundle means a fresh start, so the home fragment is added under the tag root. On
        // recreate the manager restores its fragments itself, so only the tagged one is looked up,
        // and no second home screen is added.
        if (savedInstanceState == null)
        {
            currentFragment = new HomeFragment();
            fragmentManager.beginTransaction().add(R.id.llContainer, currentFragment, "root").commit();
        }
        else
            currentFragment = getSupportFragmentManager().findFragmentByTag("root");

        //set back button
        bBack = (ImageView)findViewById(R.id.bBack);
        bBack.setOnClickListener(this);

        //set play button
        bPlay = (Button)findViewById(R.id.bPlay);
        bPlay.setOnClickListener(this);

        // Both handlers must exist before sync, because sync may start parsing at once.
        xmlHandler = new XmlHandler();
        xmlHandlerAbroad = new XmlHandlerAbroad();

        // Push messages are tied to the Splash activity.
        PushService.subscribe(this, "", Splash.class);
        // Runs after the handlers and buttons are ready; every onCreate, including a recreate,
        // starts a new sync.
        sync();
    }

    /**
     * Starts the local events refresh first, then the abroad one.
     */
    private void sync()
    {
        refreshXml();
        refreshXmlAbroad();
    }

    /**
     * Chooses the offline or online path for isabroad.xml.
     */
    private void refreshXmlAbroad()
    {
        ConnectivityManager connec = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifi = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        File file = new File(Environment.getExternalStorageDirectory() + "/XXIWOSP/isabroad.xml");

        // Offline means neither Wi-Fi nor mobile is connected, and a missing NetworkInfo counts as
        // not connected. Offline with no saved file does nothing.
        if ((wifi == null || !wifi.isConnected()) && (mobile == null || !mobile.isConnected()))
        {
            if (file.exists())
            {
                // When parsing ends, the callback looks up the fragment in llContainer again
                // because the screen may have changed meanwhile. It redraws pins only when that
                // fragment is the map.
                xmlHandlerAbroad.startParsing(new XmlHandlerAbroad.OnAbroadParseFinish()
                {
                    @Override
                    public void onFinish(String result)
                    {
                        /*
                        * If map fragment is active refresh pins.
                        */
                        currentFragment = fragmentManager.findFragmentById(R.id.llContainer);
                        if (currentFragment instanceof MapFragment)
                        {
                            ((MapFragment)currentFragment).drawPins();
                        }
                    }
                });
            }
        }
        else
        {
            // Online: the task backs the file up, downloads, and restores the backup if needed.
            new RefreshXMLAbroadTask().execute();
        }
    }

    /**
     * Swaps in today's abroad file in three steps. onPreExecute on the UI thread moves the current
     * file aside to tempabroad.xml, and doInBackground downloads. onPostExecute copies the backup
     * back if no new file appeared, then parses whatever file is present.
     */
    class RefreshXMLAbroadTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            // COPY FILE
            File file = new File(Environment.getExternalStorageDirectory() + "/XXIWOSP/isabroad.xml");
            File temp = new File(Environment.getExternalStorageDirectory() + "/XXIWOSP/tempabroad.xml");
            // Deleting the original after copying lets onPostExecute spot a failed download by the
            // file's absence; the copy is the fallback.
            CopyFile.copyfile(file, temp);
            file.delete();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            Date currentTime = new Date();
            // Uses the device's default time zone, so the chosen file follows the local calendar
            // day.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
            String formattedDate = formatter.format(currentTime);
            Downloader.downloadXml(String.format(XML_URI_ABROAD, formattedDate), "/isabroad.xml");
            // onPostExecute ignores this result and checks the file on disk instead.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // REPLACE THE FILE IF DOWNLOAD FAILED
            File file = new File(Environment.getExternalStorageDirectory() + "/XXIWOSP/isabroad.xml");
            // Missing after the delete in onPreExecute means the download wrote nothing, so the
            // backup is copied back; parsing below runs either way.
            if (!file.exists()) {
                File temp = new File(Environment.getExternalStorageDirectory() + "/XXIWOSP/tempabroad.xml");
                CopyFile.copyfile(temp, file);
            }

            // Runs on the UI thread after the restore, so it reads either the new file or the
            // restored copy.
            xmlHandlerAbroad.startParsing(new XmlHandlerAbroad.OnAbroadParseFinish()
            {
                @Override
                public void onFinish(String result)
                {
                    /*
                    * If map fragment is active refresh pins.
                    */
                    currentFragment = fragmentManager.findFragmentById(R.id.llContainer);
                    if (currentFragment instanceof MapFragment)
                    {
                        ((MapFragment)currentFragment).drawPins();
                    }
                }
            });
            super.onPostExecute(result);
        }
    }

    /**
     * Same offline/online choice as refreshXmlAbroad but for isconf.xml, and public, so it can be
     * called from outside this activity.
     */
    public void refreshXml()
    {
        ConnectivityManager connec = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifi = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        File file = new File(Environment.getExternalStorageDirectory() + "/XXIWOSP/isconf.xml");

        // Offline with a saved file parses it; offline without one does nothing.
        if ((wifi == null || !wifi.isConnected()) && (mobile == null || !mobile.isConnected()))
        {
            if (file.exists())
            {
                xmlHandler.startParsing(new XmlHandler.OnParseFinish()
                {
                    @Override
                    public void onFinish(String result)
                    {
                        /*
                        * If map fragment is active refresh pins.
                        */
                        currentFragment = fragmentManager.findFragmentById(R.id.llContainer);
                        if (currentFragment instanceof MapFragment)
                        {
                            ((MapFragment)currentFragment).drawPins();
                        }
                    }
                });
            }
        }
        else
        {
            new RefreshXMLTask().execute();
        }
    }

    /**
     * Same backup, download and restore sequence as RefreshXMLAbroadTask, with temp.xml as the
     * backup and the fixed XML_URI with no date.
     */
    class RefreshXMLTask extends AsyncTask<String, String, String>
    {

        @Override
        protected void onPreExecute() {
            // COPY FILE
            File file = new File(Environment.getExternalStorageDirectory() + "/XXIWOSP/isconf.xml");
            File temp = new File(Environment.getExternalStorageDirectory() + "/XXIWOSP/temp.xml");
            CopyFile.copyfile(file, temp);
            file.delete();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            Downloader.downloadXml(XML_URI, "/isconf.xml");
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // REPLACE THE FILE IF DOWNLOAD FAILED
            File file = new File(Environment.getExternalStorageDirectory() + "/XXIWOSP/isconf.xml");
            // Restore the backup only when the download left no file behind.
            if (!file.exists()) {
                File temp = new File(Environment.getExternalStorageDirectory() + "/XXIWOSP/temp.xml");
                CopyFile.copyfile(temp, file);
            }

            xmlHandler.startParsing(new XmlHandler.OnParseFinish()
            {
                @Override
                public void onFinish(String result)
                {
                    /*
                    * If map fragment is active refresh pins.
                    */
                    currentFragment = fragmentManager.findFragmentById(R.id.llContainer);
                    if (currentFragment instanceof MapFragment)
                    {
                        ((MapFragment)currentFragment).drawPins();
                    }
                }
            });
            super.onPostExecute(result);
        }
    }

    /**
     * Returns the map view created in onCreate, not a new one.
     */
    public PolarisMapView getMapView()
    {
        return mActivityMapView;
    }

    /**
     * The four add*FragmentToStack methods differ only in their animations. Each replaces the
     * container's fragment, records it in currentFragment, and adds the transaction to the back
     * stack without a name, so back returns to the previous screen with the pop animations. Here
     * the map enters from the left.
     */
    public void addMapFragmentToStack(Fragment instance, String tag)
    {
        currentFragment = instance;
        fragmentManager
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_left,
                        R.anim.slide_out_right,
                        R.anim.slide_in_right,
                        R.anim.slide_out_left)
                .replace(R.id.llContainer, instance, tag)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Mirror of the map transition: the news screen enters from the right and back reverses it.
     */
    public void addNewsFragmentToStack(Fragment instance, String tag)
    {
        currentFragment = instance;
        fragmentManager
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right,
                        R.anim.slide_out_left,
                        R.anim.slide_in_left,
                        R.anim.slide_out_right)
                .replace(R.id.llContainer, instance, tag)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Vertical transition: enters from the bottom and, on back, slides out to the bottom.
     */
    public void addCounterFragmentToStack(Fragment instance, String tag)
    {
        currentFragment = instance;
        fragmentManager
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_from_bottom,
                        R.anim.slide_out_to_top,
                        R.anim.slide_in_from_top,
                        R.anim.slide_out_to_bottom)
                .replace(R.id.llContainer, instance, tag)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Enters from the top and, on back, slides out to the top.
     */
    public void addMakersFragmentToStack(Fragment instance, String tag)
    {
        currentFragment = instance;
        fragmentManager
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_from_top, R.anim.slide_out_to_bottom,
                        R.anim.slide_in_from_bottom, R.anim.slide_out_to_top)
                .replace(R.id.llContainer, currentFragment, tag)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Reads the shown fragment fresh, since currentFragment may be stale. animateBackButtonUp runs
     * on every screen except home, news detail and knock-knock. On the map, back switches the
     * map's views and closes the callout without popping the stack, so the map fragment stays.
     * Leaving the makers screen also animates the play button down.
     */
    @Override
    public void onBackPressed()
    {
        currentFragment = fragmentManager.findFragmentById(R.id.llContainer);
        if (!(currentFragment instanceof HomeFragment)
                && !(currentFragment instanceof NewsDetailFragment)
                && !(currentFragment instanceof KnockKnockFragment))
            animateBackButtonUp();
        if (currentFragment instanceof MapFragment)
        {
            animateBackButtonUp();

            ((MapFragment)currentFragment).switchViews();
            mActivityMapView.dissmissCallout();
        }
        else if (currentFragment instanceof MeetTheMakersFragment)
        {
            animatePlayButtonDown();
            super.onBackPressed();
        }
        else
            super.onBackPressed();
    }

    /**
     * Both back-button animations use 52 dp in pixels, e.g. 104 px at density 2.0.
     */
    public void animateBackButtonDown()
    {
        AnimationHelper buttonDown = new AnimationHelper();
        buttonDown.animateBackButtonDown(bBack, getPixels(52));
    }
    public void animateBackButtonUp()
    {
        AnimationHelper buttonUp = new AnimationHelper();
        buttonUp.animateBackButtonUp(bBack, getPixels(52));
    }
    public void animatePlayButtonDown()
    {
        AnimationHelper buttonDown = new AnimationHelper();
        buttonDown.animatePlayButtonDown(bPlay);
    }
    public void animatePlayButtonUp()
    {
        AnimationHelper buttonUp = new AnimationHelper();
        buttonUp.animatePlayButtonUp(bPlay);
    }

    /**
     * Handles four buttons: back and play in the activity layout, and cancel and OK inside the
     * play dialog, which also register this listener.
     */
    @Override
    public void onClick(View v)
    {
        currentFragment = fragmentManager.findFragmentById(R.id.llContainer);
        switch(v.getId())
        {
            case R.id.bBack:
                // Unlike hardware back, the on-screen back on the map pops the stack after
                // switching views, so the map screen is left.
                if (currentFragment instanceof MapFragment)
                {
                    ((MapFragment)currentFragment).switchViews();
                    mActivityMapView.dissmissCallout();
                    fragmentManager.popBackStack();
                }
                else
                    fragmentManager.popBackStack();
                // popBackStack is asynchronous, so currentFragment still holds the screen being
                // left, and these checks apply to that screen.
                if (!(currentFragment instanceof HomeFragment)
                        && !(currentFragment instanceof NewsDetailFragment)
                        && !(currentFragment instanceof KnockKnockFragment))
                    animateBackButtonUp();
                if (currentFragment instanceof MeetTheMakersFragment)
                    animatePlayButtonDown();
                break;
            // Inflates play_dialog fresh each time and applies the bundled font to the title and
            // both buttons.
            case R.id.bPlay:
                View textEntryView = LayoutInflater.from(this)
                        .inflate(R.layout.play_dialog, null);
                Typeface font = Typeface.createFromAsset(getAssets(), "bebasneue.otf");
                TextView tvPlayTitle = (TextView) textEntryView.findViewById(R.id.tvPlayTitle);
                TextView tvPlayDesc = (TextView) textEntryView.findViewById(R.id.tvPlayDesc);
                tvPlayTitle.setText("POMAGASZ?");
                tvPlayTitle.setTypeface(font);
                tvPlayDesc.setText("Dzięki Play możesz pomagać WOŚP przez 365 dni w roku.\nChcesz dowiedzieć się więcej?");
                Button bPlayCancel = (Button) textEntryView.findViewById(R.id.bPlayCancel);
                bPlayCancel.setOnClickListener(this);
                bPlayCancel.setText("NIE");
                bPlayCancel.setTypeface(font);
                Button bPlayOk = (Button) textEntryView.findViewById(R.id.bPlayOk);
                bPlayOk.setOnClickListener(this);
                bPlayOk.setText("TAK");
                bPlayOk.setTypeface(font);
                alertPlay = new Dialog(this, R.style.MyDialogTheme);
                alertPlay.setContentView(textEntryView);
                lpDialog = alertPlay.getWindow().getAttributes();
                // Below API 11 a separate animation style is used.
                if (Build.VERSION.SDK_INT < 11)
                    lpDialog.windowAnimations = R.style.FadeInDropOutPreICSDialogAnimation;
                else
                    lpDialog.windowAnimations = R.style.FadeInDropOutDialogAnimation;
                alertPlay.getWindow().setAttributes(lpDialog);
                alertPlay.show();
                break;
            case R.id.bPlayCancel:
                alertPlay.cancel();
                break;
            case R.id.bPlayOk:
                // On OK the exit animation becomes a fade-out, unlike NO; the attributes must be
                // set again for the window to use the change before cancel.
                lpDialog.windowAnimations = R.style.FadeInFadeOutDialogAnimation;
                alertPlay.getWindow().setAttributes(lpDialog);
                //Plays alert dialog animation
                alertPlay.cancel();
                //Show play.pl site
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opened by whatever app handles ACTION_VIEW for this web address.
                intent.setData(Uri.parse("http://www.play.pl/pl/promocja/play-karta/wspieram-wosp"));
                startActivity(intent);
                break;
        }
    }

    /**
     * The map view and analytics session start and stop with the activity.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        mActivityMapView.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        mActivityMapView.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Pops the back stack without the button animations that onBackPressed and onClick perform.
     */
    public void finishFragment()
    {
        fragmentManager.popBackStack();
    }

    /**
     * Converts dp to pixels by screen density and truncates: 52 dp at density 1.5 gives 78 px.
     */
    private int getPixels(int dipValue)
    {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, getResources().getDisplayMetrics());
    }

    /**
     * Looks up the screen now in llContainer; the cached field may still hold a screen that was left.
     */
    public boolean isHomeFragment()
    {
        return fragmentManager.findFragmentById(R.id.llContainer) instanceof HomeFragment;
    }
}
