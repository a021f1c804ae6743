package xxi.wosp.tools;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Scroller whose every scroll takes the same time, whatever duration its caller asks for.
 * MeetTheMakersFragment puts one into its ViewPager so page changes all take 400 ms.
 */
public class FixedScroller extends Scroller
{
	// Scroller's own default, until setFixedDuration is called.
	private int mDuration = 250;

	public FixedScroller(Context context, Interpolator interpolator)
	{
		super(context, interpolator);
	}

	public void setFixedDuration(int duration)
	{
		mDuration = duration;
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy)
	{
		super.startScroll(startX, startY, dx, dy, mDuration);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration)
	{
		super.startScroll(startX, startY, dx, dy, mDuration);
	}
}
