/*
 * Shows news entries from a Parse query on the RSSEntry class in a list, under a header that opens
 * KnockKnockFragment; tapping a row opens NewsDetailFragment with that entry's id through
 * MainActivity. The query callback rebuilds the news in the shared Model singleton and then hands
 * a newest-first copy to the adapter, creating the adapter on the first result and updating it on
 * later ones. The adapter outlives the views, so a recreated view reuses it without a new query.
 * onPause cancels the query, and onResume restarts it only if no list was ever built.
 */
package xxi.wosp.gui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

import xxi.wosp.R;
import xxi.wosp.model.Model;
import xxi.wosp.model.News;

public class NewsFragment extends Fragment implements AdapterView.OnItemClickListener {
    private ListView lvNews;
    private NewsAdapter adapter;
    private News news;
    private Model dataModel;
    /**
     * Kept as a field so onPause can cancel it and onResume can run it again.
     */
    private ParseQuery query;
    private LinearLayout llHeader;
    // The first load's callback, and whether onPause cancelled that load before it answered.
    private FindCallback newsFound;
    private boolean loadCancelled;

    /**
     * Base64-encodes the bytes with commons-codec; for example {1, 2, 3} gives "AQID".
     */
    public static String encodeBytes(byte[] byteArray) {
        return new String(Base64.encodeBase64(byteArray));
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        dataModel = Model.getInstance();

        FlurryAgent.logEvent("In News");

        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "bebasneue.otf");

        TextView tvTitle = (TextView) llHeader.findViewById(R.id.tvTitle);
        tvTitle.setTypeface(font);

        // onCreateView builds a new ListView each time, so an adapter left from an earlier view is
        // attached again instead of querying.
        if (adapter == null) {
            // This new load takes the place of one that onPause cancelled.
            loadCancelled = false;
            query = new ParseQuery("RSSEntry");
            // With this policy the callback can run twice, first with cached rows and then with
            // network rows, and each run rebuilds the news from scratch.
            query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
            query.setLimit(1000);
            query.findInBackground(newsFound = new FindCallback() {
                public void done(List<ParseObject> objects, ParseException e) {
                    if (e == null) {
                        dataModel.clearNews();

                        // The placeholder image is encoded once per callback, and the same string
                        // is shared by every News built in the loop.
                        // It is decoded through the list's resources, which stay reachable after the
                        // fragment is detached.
                        Bitmap mPhoto = BitmapFactory.decodeResource(lvNews.getResources(), R.drawable.news_zegarek);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        mPhoto.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        byte[] byteArray = stream.toByteArray();
                        String photoBase64 = encodeBytes(byteArray);

                        for (ParseObject parseObj : objects) {
                            news = new News(photoBase64);
                            String objectId = parseObj.getObjectId();
                            String title = parseObj.getString("title");
                            String link = parseObj.getString("link");
                            String content = parseObj.getString("content");
                            Date date = parseObj.getDate("date");

                            news.setId(objectId);
                            news.setTitle(title);
                            news.setLink(link);
                            news.setContent(content);
                            news.setDate(date);

                            // The model was cleared above and is keyed by objectId, so it ends
                            // with only this result's rows, and a repeated id keeps the last one.
                            dataModel.addNews(news.getId(), news);
                        }

                        ArrayList<News> allNews = dataModel.getAllNews();
                        // getAllNews returns a new list, so sorting leaves the model's map alone;
                        // ascending then reversed gives newest first, so dates 1, 3, 2 sort to 1,
                        // 2, 3 and end as 3, 2, 1.
                        Collections.sort(allNews, new NewsSorter());
                        Collections.reverse(allNews);

                        // A detached fragment has no activity; the model is still refreshed but
                        // the adapter stays null, so the next onActivityCreated queries again.
                        if (getActivity() != null) {
                            // A later run of the same callback, such as the network answer after
                            // the cached one, only swaps the list on the existing adapter.
                            if (adapter == null) {
                                adapter = new NewsAdapter(getActivity(), allNews);
                                lvNews.setAdapter(adapter);
                            }
                            else {
                                adapter.setNews(allNews);
                            }
                        }
                    }
                }
            });
        }
        else {
            lvNews.setAdapter(adapter);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.news_fragment, container, false);
        lvNews = (ListView) view.findViewById(R.id.lvNews);
        lvNews.setOnItemClickListener(this);
        llHeader= (LinearLayout)inflater.inflate(R.layout.news_header, null);
        llHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KnockKnockFragment knockKnockFargment = new KnockKnockFragment();
                MainActivity.getInstance().addNewsFragmentToStack(knockKnockFargment, "");
            }
        });
        // The header is added here, before onActivityCreated sets an adapter, which older ListView
        // versions require.
        lvNews.addHeaderView(llHeader);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Read from the row's tag rather than derived from position, which the header shifts by
        // one.
        String newsId = (String) view.getTag(R.string.news_id);

        NewsDetailFragment newsDetailFargment = new NewsDetailFragment();

        Bundle newsData = new Bundle();
        newsData.putString("id", newsId);
        newsDetailFargment.setArguments(newsData);

        MainActivity.getInstance().addNewsFragmentToStack(newsDetailFargment, "");
    }

    @Override
    public void onPause() {
        // On API levels above 8 the thread policy is replaced by one that permits every operation.
        if (android.os.Build.VERSION.SDK_INT > 8) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // If no adapter exists yet, the first load is marked for a rerun in onResume; otherwise
        // the flag is false and onResume does nothing.
        query.cancel();
        loadCancelled = adapter == null;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A first load that onPause cancelled starts again.
        if (loadCancelled)
            query.findInBackground(newsFound);
        loadCancelled = false;
    }
}
