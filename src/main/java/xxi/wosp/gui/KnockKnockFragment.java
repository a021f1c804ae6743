/*
 * Loads KnockKnock records from Parse, copies them into the shared Model, sorts them by identifier
 * with the highest first and shows them in a list under a header. With CACHE_THEN_NETWORK the
 * callback can fire twice: the first result creates the adapter and the second passes its list to
 * setKnocks. The adapter outlives view recreation, so a later onActivityCreated only re-attaches
 * it. onPause cancels the query, and a first load cut short this way is restarted in onResume with
 * the saved callback.
 */
package xxi.wosp.gui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import xxi.wosp.R;
import xxi.wosp.model.KnockKnock;
import xxi.wosp.model.Model;

public class KnockKnockFragment extends Fragment {

	private LinearLayout llHeader;
	private ListView lvKnocks;
	private Model dataModel;
	private KnockKnockAdapter adapter;
	private ParseQuery query;
	// The first load's callback, and whether onPause cancelled that load before it answered.
	private FindCallback knocksFound;
	private boolean loadCancelled;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		dataModel = Model.getInstance();
		FlurryAgent.logEvent("In KnockKnock");
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "bebasneue.otf");
		TextView title = (TextView) llHeader.findViewById(R.id.tvTitle);
		title.setTypeface(font);
		
		if(adapter == null){
			query = new ParseQuery("KnockKnock");
			// The callback may run once with cached results and again with network results.
			query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
			query.findInBackground(knocksFound = new FindCallback() {
				
				@Override
				public void done(List<ParseObject> notices, ParseException e) {
					if(e == null){
						// Clearing first makes a second callback replace the model's contents
						// instead of adding to them.
						dataModel.clearKnocks();
						for(ParseObject notice : notices){
								
							String id = notice.getObjectId();
						    int identifier  = notice.getInt("identifier");
						    String title = notice.getString("title");
						    String body = notice.getString("body");
						    KnockKnock knockKnock = new KnockKnock(id);
						    knockKnock.setIdentifier(identifier);
						    knockKnock.setTitle(title);
						    knockKnock.setBody(body);
						    dataModel.addKnockknock(knockKnock.getId(), knockKnock);
						}
						ArrayList<KnockKnock> allKnocks = dataModel.getAllKnockKnocks();
						// Sorting ascending and then reversing gives descending order: identifiers
						// 3, 1, 2 become 1, 2, 3 and then 3, 2, 1.
						Collections.sort(allKnocks, new KnocksSorter());
						Collections.reverse(allKnocks);
						if(adapter == null){
							adapter = new KnockKnockAdapter(getActivity(), allKnocks);
							lvKnocks.setAdapter(adapter);
						}
						else{
							adapter.setKnocks(allKnocks);
						}
					}
				}
			});
		}else{
			// The fragment instance still holds the adapter, so no new query is made.
			lvKnocks.setAdapter(adapter);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.knock_knock_fragment, container, false);
		lvKnocks = (ListView) v.findViewById(R.id.lvKnockKnock);
		// onCreateView runs before onActivityCreated, so the header is added before any setAdapter
		// call, which older ListViews require.
		llHeader = (LinearLayout) inflater.inflate(R.layout.knock_header, null);
		llHeader.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

			}
		});
		lvKnocks.addHeaderView(llHeader);
		return v;
	}
	
	@Override
	public void onPause() {
		query.cancel();
		// Only a load that has not yet produced an adapter is marked for restart; a cancelled
		// refresh of an existing list is not retried.
		loadCancelled = adapter == null;
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// A first load that onPause cancelled starts again.
		if(loadCancelled)
			query.findInBackground(knocksFound);
		loadCancelled = false;
	}
}
