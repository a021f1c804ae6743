/*
 * Shows a fundraising counter fetched over HTTP, stores the last amount in SharedPreferences, and
 * opens an SMS composer whose button works only inside a fixed time window. onCreateView inflates
 * and wires the views and decides whether the SMS button is enabled. onActivityCreated then
 * restores the stored amount without animation, starts the heart animation and posts the first
 * fetch 800 ms later. Each fetch runs in an AsyncTask whose result animates and stores the
 * counter. The shared isRefreshing flag keeps the heartbeat looping until that task finishes or is
 * cancelled. onPause cancels an unfinished fetch and onResume starts it again.
 */
package xxi.wosp.gui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.nineoldandroids.view.animation.AnimatorProxy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import xxi.wosp.R;
import xxi.wosp.tools.AnimationHelper;
import xxi.wosp.views.CounterView;

public class CounterFragment extends Fragment implements View.OnClickListener {

	/**
	 * The number and text that onClick prefills into the SMS intent.
	 */
	private String phoneNumber = "75565";
	private String message = "SERCE";
	private TextView tvPLN;
	private CounterView counter;
	private Button bTest;
	private Button bSms;
	private TextView tvRefresh;
	private Handler handler;
	private TextView tvHelp;
	private ImageView ivHeart;
	private AnimationHelper animationHelper;
	/**
	 * The most recent fetch. onPause cancels it, and onResume checks isCancelled to decide whether
	 * to fetch again.
	 */
	private AsyncTask refreshTask;
	/**
	 * The heartbeat callback reads this flag: each finished beat schedules another while it is
	 * true.
	 */
	private boolean isRefreshing;
	/**
	 * Loaded once, in onActivityCreated; onPostExecute compares each fetched amount against it to
	 * decide whether to animate.
	 */
	private int oldCounterValue;
	private final String COUNTER_URL = "http://counter.example/wosp21/amount";
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onCreateView has already run, so the view fields used below are assigned.
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "bebasneue.otf");
		bSms.setTypeface(font);
		tvRefresh.setTypeface(font);
		counter.setTypeface(font);
		tvHelp.setTypeface(font);
		tvPLN.setTypeface(font);
		animationHelper = new AnimationHelper();
		FlurryAgent.logEvent("In Sms");
		
		/* fetch old value */
		SharedPreferences counterPreferences = getActivity().getSharedPreferences("CounterValue", Context.MODE_PRIVATE);
		// Defaults to 0 when nothing has been stored yet, so a first launch shows 0 until the
		// fetch answers.
		oldCounterValue = counterPreferences.getInt("AMOUNT", 0);
		counter.setWithNoAnimation(oldCounterValue);
		
		// Set before the first beat so that the beat's callback schedules the next one.
		isRefreshing = true;
		startHeartBeating();
		handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				refreshCounter();
			}
		}, 800);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.counter_fragment, container, false);
		counter = (CounterView) v.findViewById(R.id.counter);
		bTest = (Button) v.findViewById(R.id.bTest);
		bSms = (Button) v.findViewById(R.id.bSms);
		tvRefresh = (TextView) v.findViewById(R.id.tvRefresh);
		tvHelp = (TextView) v.findViewById(R.id.tvHelp);
		tvPLN = (TextView) v.findViewById(R.id.tvPLN);
		ivHeart = (ImageView) v.findViewById(R.id.ivRefresh);
		bTest.setOnClickListener(this);
		// The SMS button is clickable only strictly between the two parsed timestamps; outside
		// them it is disabled and dimmed to 40% alpha.
		Date currentDate = new Date();
		Date startDate = null;
		Date endDate = null;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		try {
			startDate = formatter.parse("2013-01-12 00:01");
		} catch (ParseException e) {
			e.printStackTrace();
		}
		try {
			endDate = formatter.parse("2013-01-14 23:59");
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		if((currentDate.getTime() > startDate.getTime()) && (currentDate.getTime() < endDate.getTime())){
			bSms.setOnClickListener(this);
		} else {
			bSms.setEnabled(false);
			// Views below API 11 have no setAlpha, so nineoldandroids' AnimatorProxy applies the
			// alpha there.
			if (Build.VERSION.SDK_INT < 11) {
				AnimatorProxy.wrap(bSms).setAlpha(0.4f);
            } else {
            	bSms.setAlpha(0.4f);
            }
			
		}
				
		return v;
	}
	
	/**
	 * Each call builds a new task and overwrites refreshTask, so only the latest fetch can be
	 * cancelled.
	 */
	private void refreshCounter(){
		class RefreshCounter extends AsyncTask<String, String, String>{

			@Override
			protected String doInBackground(String... params) {
				// Any failure leaves the literal string "null", which onPostExecute treats as no
				// data.
				String response = "null";
				BufferedReader in = null;
				try {
					HttpClient client = new DefaultHttpClient();
					HttpGet request = new HttpGet();
					 request.setURI(new URI(COUNTER_URL));
					 HttpResponse hr = client.execute(request);
					 in = new BufferedReader(new InputStreamReader(
							 hr.getEntity().getContent()));
					 
					 StringBuffer sb = new StringBuffer("");
					 String line = "";

					 // Lines are joined without separators, so the body is read as one integer,
					 // for example "1234567".
					 while ((line = in.readLine()) != null) 
						 sb.append(line);
					 in.close();
					 response = sb.toString();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (URISyntaxException e) {
					e.printStackTrace();
				} finally{
					if(in != null)
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
				}
				return response;
			}
			
			@Override
			protected void onPostExecute(String result) {
				try{
					// Skips empty or "null" results and a detached fragment. A non-numeric body
					// throws NumberFormatException, which is caught below and leaves the counter
					// and the stored value unchanged.
					if(result != null && !result.equals("") && !result.equals("null") && getActivity() != null){
						// The counter animates only when the amount differs from the stored one,
						// but the amount is stored in either case.
						if(Integer.valueOf(result) != oldCounterValue)
							counter.setValue(Integer.valueOf(result));
						SharedPreferences counterPreferences = getActivity().getSharedPreferences("CounterValue", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = counterPreferences.edit();
						editor.putInt("AMOUNT", Integer.valueOf(result));
						editor.commit();
					}
				} catch (Exception e){
					e.printStackTrace();
				}
				// Clearing the flag ends the heartbeat after its current beat, even when parsing
				// failed.
				isRefreshing = false;
				tvRefresh.setText("TYLE ZEBRALIŚMY W CIAGU XXI FINAŁU");
				super.onPostExecute(result);
			}

			// A fetch cancelled by onPause never reaches onPostExecute, so the heartbeat stops here.
			@Override
			protected void onCancelled() {
				isRefreshing = false;
			}
		}
		
		refreshTask = (new RefreshCounter()).execute();
		
	}
	
	/**
	 * Loops through the callback: each finished beat starts the next while isRefreshing holds.
	 */
	private void startHeartBeating(){
		animationHelper.animateHeartBeat(ivHeart, new AnimationHelper.OnHeartBeat() {
			
			@Override
			public void onFinish(String response) {
				if(isRefreshing)
					startHeartBeating();
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bSms:
			// ACTION_VIEW with an sms: URI and an sms_body extra opens the messaging app with the
			// text filled in; a Toast is shown when no app handles it.
			Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phoneNumber));
			sendIntent.putExtra("sms_body", message);
	        try
	        {
	            startActivity(sendIntent);
	        }
	        catch (ActivityNotFoundException ex)
	        {
	            Toast.makeText(getActivity(),  "There are no sms client installed.", Toast.LENGTH_SHORT).show();
	        }
			break;
		case R.id.bTest:
			/* sample counter for tests */
			Random r = new Random();
			// The test button sets a random value from 0 to 99999998 to exercise the counter
			// animation and shows that value on itself.
			int value = r.nextInt(99999999);
			counter.setValue(value);
			bTest.setText(""+value);
			break;
		default:
			break;
		}
		
	}
	
	@Override
	public void onPause() {
		// refreshTask stays null until the delayed first fetch starts. cancel(true) routes
		// completion to onCancelled instead of onPostExecute.
		if(refreshTask != null)
			refreshTask.cancel(true);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// A fetch that onPause cancelled starts again, with its heartbeat.
		if(refreshTask != null && refreshTask.isCancelled()){
			isRefreshing = true;
			startHeartBeating();
			refreshCounter();
		}
	}
	
}
