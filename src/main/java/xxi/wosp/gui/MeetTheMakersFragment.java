/*
 * Shows a paged screen of five pages, logging a Flurry event once the activity is ready. Below API
 * level 11 it inflates makers_fragment, fills the pages with text from string resources and drives
 * a MakersPageView indicator. From API level 11 it inflates makers_fragment_ics, passes five empty
 * texts with the flag true, and drives a MakersPageViewICS whose start button scrolls to page 1.
 * Both branches replace ViewPager's private scroller with a FixedScroller and size the indicator
 * from the display width after the first layout pass.
 */
package xxi.wosp.gui;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;

import com.flurry.android.FlurryAgent;

import java.lang.reflect.Field;
import java.util.ArrayList;

import xxi.wosp.R;
import xxi.wosp.tools.FixedScroller;
import xxi.wosp.views.MakersPageView;
import xxi.wosp.views.MakersPageViewICS;
import xxi.wosp.views.MyRelative;

public class MeetTheMakersFragment extends Fragment 
{	
	/**
	 * Shared by the adapter, the indicator and the ICS start-click listener.
	 */
	private ViewPager myPager;
	/**
	 * Only one of the two indicators is set, depending on the API level; the other stays null.
	 */
	private MakersPageView indicator;
	private MakersPageViewICS indicatorICS;
	private MyRelative rlRoot;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		FlurryAgent.logEvent("In About");
	}
	 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{	
		View root;
		
		if(Build.VERSION.SDK_INT < 11)
		{
			root = inflater.inflate(R.layout.makers_fragment, container, false);
			ArrayList<String> texts = new ArrayList<String>();
			// Page 0 gets an empty text; pages 1 to 4 take their copy from string resources.
			texts.add("");
			texts.add(getResources().getString(R.string.wosp_copy));
			texts.add(getResources().getString(R.string.play1_copy));		
			texts.add(getResources().getString(R.string.coco_copy));		
			texts.add(getResources().getString(R.string.appswithus_copy));
			
			myPager = (ViewPager)root.findViewById(R.id.myPager);
			myPager.setAdapter(new MakersPagerAdapter(texts,false));
			
			try 
			{
			//slow down scroller
	       	Field mScroller;
	       	// mScroller is private to ViewPager, so it is read by reflection and setAccessible is
	       	// needed before set. If the field is missing or cannot be set, the empty catches leave
	       	// the pager with its default scroller.
	       	mScroller = ViewPager.class.getDeclaredField("mScroller");
	       	mScroller.setAccessible(true);
	               FixedScroller scroller = new FixedScroller(myPager.getContext(), 
	                       new DecelerateInterpolator());
	               // The fixed duration makes each page change run for 400 units, whatever the
	               // swipe distance, with deceleration.
	               scroller.setFixedDuration(400);
	               mScroller.set(myPager, scroller);
			} catch (NoSuchFieldException e) {
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {}
			
			indicator = (MakersPageView)root.findViewById(R.id.myPagerIndicator);
			indicator.setViewPager(myPager);
			
			rlRoot = (MyRelative)root.findViewById(R.id.root);
			ViewTreeObserver vto = rlRoot.getViewTreeObserver(); 
			// Layout listener: the indicator is set up only after the layout has been measured,
			// and the listener removes itself so setup runs on the first pass only.
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 

				@Override
				public void onGlobalLayout() 
				{
					Display display = getActivity().getWindowManager().getDefaultDisplay();
					indicator.setup(display.getWidth());
					rlRoot.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} 
			});		
		}
		else // ICS layout
		{
			root = inflater.inflate(R.layout.makers_fragment_ics, container, false);
			ArrayList<String> texts = new ArrayList<String>();
			// In this branch all five texts are empty; the page content is not taken from string
			// resources here.
			texts.add("");
			texts.add("");
			texts.add("");		
			texts.add("");		
			texts.add("");
			
			myPager = (ViewPager)root.findViewById(R.id.myPager);
			myPager.setAdapter(new MakersPagerAdapter(texts,true));
			
			try 
			{
			//slow down scroller
	       	Field mScroller;
	       	mScroller = ViewPager.class.getDeclaredField("mScroller");
	       	mScroller.setAccessible(true);
	               FixedScroller scroller = new FixedScroller(myPager.getContext(), 
	                       new DecelerateInterpolator());
	               scroller.setFixedDuration(400);
	               mScroller.set(myPager, scroller);
			} catch (NoSuchFieldException e) {
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {}
			
			indicatorICS = (MakersPageViewICS)root.findViewById(R.id.myPagerIndicator);
			indicatorICS.setViewPager(myPager);
			indicatorICS.setOnStartClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					// With smooth scrolling on, the jump from the start page to page 1 uses the
					// slowed scroller fitted above.
					myPager.setCurrentItem(1,true);
				}
			});
			
			rlRoot = (MyRelative)root.findViewById(R.id.root);
			ViewTreeObserver vto = rlRoot.getViewTreeObserver(); 
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 

				@Override
				public void onGlobalLayout() 
				{
					Display display = getActivity().getWindowManager().getDefaultDisplay();
					indicatorICS.setup(display.getWidth());
					rlRoot.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} 
			});	
		}
		
		return root;
	}

}
