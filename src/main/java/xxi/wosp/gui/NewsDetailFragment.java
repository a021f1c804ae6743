/*
 * Shows one News item, chosen by the "id" argument, in a WebView. onActivityCreated creates two
 * listeners and then starts two cache-only Parse queries, one for the HTML class and one for the
 * CSS class. Each result row is stored in the Model, sets its flag and calls its listener. The
 * first listener to find both flags set calls loadNewsPage, which puts the news content into the
 * WebView and sends clicked links to a confirm dialog that can open them outside the app. onPause
 * cancels both queries.
 */
package xxi.wosp.gui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

import xxi.wosp.R;
import xxi.wosp.model.Css;
import xxi.wosp.model.Model;
import xxi.wosp.model.MyHtml;
import xxi.wosp.model.News;

public class NewsDetailFragment extends Fragment
{		
	private OnHtmlListener mHtmlListener;
	private OnCssListener mCssListener;
	/**
	 * Shared by both query callbacks. For example, if CSS arrives first, cssFinished becomes true
	 * but htmlFinished is still false, so nothing loads; when HTML arrives both are true and the
	 * page loads. isFinishing is set before loading and never cleared, so later listener calls
	 * skip loading.
	 */
	private boolean htmlFinished = false, cssFinished = false, isFinishing = false;
	private Model dataModel;
	private ParseQuery htmlQuery, cssQuery;
	private WebView wvContent;
	private Dialog alertPlay;
	private WindowManager.LayoutParams lpDialog;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		dataModel = Model.getInstance();
		FlurryAgent.logEvent("In News Detail");
		
		// the page is loaded once, after both HTML and CSS have arrived
		mHtmlListener = new OnHtmlListener() {
			
			@Override
			public void onFinish(String string) {
				
				if(htmlFinished && cssFinished && !isFinishing)
				{
					isFinishing = true;
					loadNewsPage();
				}
			}
		};
		
		mCssListener = new OnCssListener() {
			
			@Override
			public void onFinish(String string) 
			{
				if(htmlFinished && cssFinished && !isFinishing)
				{
					isFinishing = true;
					loadNewsPage();
				}
			}
		};
		
		// Both queries run at once, and either may finish first.
		getHtml();
		getCss();
	}
	
	private void loadNewsPage()
	{
		// The fragment must have been created with an "id" argument that the Model can resolve to
		// a News item.
		String id = getArguments().getString("id");
		News news = dataModel.getNews(id);
		
		String webViewContent = news.getWebViewContent();
		
		try 
		{
			// Encoding to UTF-8 bytes and decoding them again gives back an equal string.
			byte pomData[] = webViewContent.getBytes("UTF8");
			String data = new String(pomData, "UTF8");
			// URLEncoder turns spaces into '+', which the WebView would show as plus signs, so
			// they are turned back into spaces; a real '+' is already %2B and survives. For
			// example, "a b+c" becomes "a+b%2Bc", then "a b%2Bc".
			wvContent.loadData(URLEncoder.encode(data, "utf-8").replaceAll("\\+", " "), "text/html; charset=UTF-8", null);

			// Returning true stops the WebView from following the link; showAlert asks the user
			// first.
			wvContent.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) 
				{
					showAlert(url);
					return true;
				}
			});
		} 
		catch (UnsupportedEncodingException e2) 
		{
			e2.printStackTrace();
		}		
	}
	 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View root = inflater.inflate(R.layout.news_detail_fragment, container, false);
		
		wvContent = (WebView)root.findViewById(R.id.wvContent);
		wvContent.setBackgroundColor(Color.parseColor("#EEEEEE"));
		
		return root;
	}
	
	private void getHtml()
	{		
		htmlQuery = new ParseQuery("HTML");
		// CACHE_ONLY reads Parse's local query cache without the network; on a cache miss e is
		// non-null, the loop is skipped and htmlFinished stays false, so no page is loaded.
		htmlQuery.setCachePolicy(ParseQuery.CachePolicy.CACHE_ONLY);
    	htmlQuery.findInBackground(new FindCallback() 
		    {
		        public void done(List<ParseObject> rows, ParseException e) 
		        {
		            if (e == null) 
		            {
		                // The listener is called once per row, and each row overwrites the model's
		                // HTML; with no rows the flag stays false.
		                Iterator<ParseObject> iterRow = rows.iterator();
		                while(iterRow.hasNext())
		                {
		                    ParseObject nextRow = iterRow.next(); 
		                    
		                    MyHtml html = new MyHtml(nextRow.getString("string"));
		                    dataModel.setHtml(html);
		                    
		                    htmlFinished = true;
		                    mHtmlListener.onFinish("");
		                }                  
		            }
		        }
		    });  
	}
	
	private void getCss()
	{		
		cssQuery = new ParseQuery("CSS");
		// Same cache-only rule as the HTML query: a cache miss leaves cssFinished false.
		cssQuery.setCachePolicy(ParseQuery.CachePolicy.CACHE_ONLY);
    	cssQuery.findInBackground(new FindCallback() 
		    {
		        public void done(List<ParseObject> rows, ParseException e) 
		        {
		            if (e == null) 
		            {
		                Iterator<ParseObject> iterRow = rows.iterator();
		                while(iterRow.hasNext())
		                {
		                    ParseObject nextRow = iterRow.next(); 
		                    
		                    Css css = new Css(nextRow.getString("string"));
		                    dataModel.setCss(css);
		                    
		                    cssFinished = true;
		                    mCssListener.onFinish("");
		                }                  
		            }
		        }
		    });  
	}
	
	public void onPause()
	{
		// StrictMode exists from API level 9, hence the check; the thread policy is relaxed to
		// permit everything before the cancels run.
		if(Build.VERSION.SDK_INT > 8)
		{
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	    	StrictMode.setThreadPolicy(policy);
		}
		
		// Cancels any query still pending when the fragment pauses.
		htmlQuery.cancel();
		cssQuery.cancel();
		super.onPause();
	}
	
	/**
	 * Both interfaces have the same shape; callers pass an empty string, and the listeners ignore
	 * it.
	 */
	private interface OnHtmlListener 
	{
		void onFinish(String string);
	}

	private interface OnCssListener 
	{
		void onFinish(String string);
	}
	
	/**
	 * Builds the same confirm dialog as MapFragment, but for the link the user tapped in the
	 * WebView.
	 */
	private void showAlert(final String url)
	{
		View textEntryView = LayoutInflater.from(getActivity()).inflate(R.layout.play_dialog,null);
		
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "bebasneue.otf");
		
		TextView tvPlayTitle = (TextView) textEntryView.findViewById(R.id.tvPlayTitle);
		TextView tvPlayDesc = (TextView) textEntryView.findViewById(R.id.tvPlayDesc);
		
		tvPlayTitle.setText("WYCHODZISZ?");
		tvPlayTitle.setTypeface(font);
		tvPlayDesc.setText("Za chwilę wyjdziesz z aplikacji i zostaniesz przeniesiony do innej.\nBędzie tu nudno bez Ciebie, więc wracaj szybko");
		
		Button bPlayCancel = (Button) textEntryView.findViewById(R.id.bPlayCancel);
		bPlayCancel.setText("WOLĘ ZOSTAĆ");
		bPlayCancel.setTypeface(font);
		
		Button bPlayOk = (Button) textEntryView.findViewById(R.id.bPlayOk);
		bPlayOk.setText("TAK");
		bPlayOk.setTypeface(font);
		
		bPlayCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				alertPlay.cancel();
			}
		});
		bPlayOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				// Swapping the animation before cancel gives the dialog a different closing style
				// from the one set when it opened.
				lpDialog.windowAnimations = R.style.FadeInFadeOutDialogAnimation; 
				alertPlay.getWindow().setAttributes(lpDialog);
				alertPlay.cancel();
				Intent intent = new Intent(Intent.ACTION_VIEW); 
				intent.setData(Uri.parse(url)); 
				startActivity(intent); 
				
			}
		});
				
		alertPlay = new Dialog(getActivity(),R.style.MyDialogTheme);
		alertPlay.setContentView( textEntryView );
		
		lpDialog = alertPlay.getWindow().getAttributes();
		
		// Below API level 11 a separate opening animation style is used.
		if(Build.VERSION.SDK_INT < 11)
		{
			lpDialog.windowAnimations = R.style.FadeInDropOutPreICSDialogAnimation; 
		}
		else
		{
			lpDialog.windowAnimations = R.style.FadeInDropOutDialogAnimation; 
		}
		
		alertPlay.getWindow().setAttributes(lpDialog);		
		
		alertPlay.show();
	}
}
