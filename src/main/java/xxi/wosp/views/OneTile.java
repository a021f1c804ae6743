/*
 * A single digit cell that rolls upward: tvCenter holds the digit leaving and tvBottom the digit
 * arriving, and each step slides both up by h dip. animateToValue works out how many steps reach
 * the target, and animateTile chains that many steps by alternating two matching AnimatorSets,
 * each started from the other's end callback while counter stays above 0. Before each step
 * updateNoAnim advances value by one and relabels the views, so value names the digit the current
 * step ends on.
 */
package xxi.wosp.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import xxi.wosp.R;

public class OneTile extends RelativeLayout {

    private Context context;

    /**
     * Height in dip each step slides; read when animateTile builds its animators, so setHeight
     * affects only later rolls.
     */
    private int h = 60;
    /**
     * Digit shown, or the target of the step in progress.
     */
    private int value;
    private AnimatorSet set;
    private AnimatorSet setCopy;
    /**
     * Steps still to run in the current roll; each end callback takes one off.
     */
    private int counter;

    private TextView tvCenter, tvBottom;

    public OneTile(Context context) {
        super(context);
        this.context = context;
        prepare();
    }

    public OneTile(Context context, int displayWidth) {
        super(context);
        this.context = context;
        prepare();
    }

    public OneTile(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        prepare();
    }

    public OneTile(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        prepare();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    private void prepare() {
        LayoutInflater.from(context).inflate(R.layout.one_tile_view, this, true); // true - to ensure root

        value = 0;

        tvCenter = (TextView)findViewById(R.id.tvCenter);
        tvBottom = (TextView)findViewById(R.id.tvBottom);
        tvBottom.setVisibility(View.INVISIBLE);

        tvCenter.setText(String.valueOf(value));
        tvBottom.setText(String.valueOf(value+1));
    }

    /**
     * Called with value + 1 before each step; wraps 10 to 0 and labels tvCenter with the digit
     * before: 10 gives value 0, tvCenter 9, tvBottom 0.
     */
    public void updateNoAnim(int center) {
        value = center;
        int valueUp = center-1;

        if (value == 10)
            value = 0;

        if (valueUp == -1)
            valueUp = 9;

        tvCenter.setText(String.valueOf(valueUp));
        tvBottom.setText(String.valueOf(value));
    }

    /**
     * Sets the digit without a roll: tvCenter gets center and tvBottom the next digit, so 9 shows
     * 9 with 0 below.
     */
    public void updateNoAnimToShow(int center) {
        value = center;
        int valueUp = center;

        if (value == 10)
            value = 0;

        if (valueUp == -1)
            valueUp = 9;

        tvCenter.setText(String.valueOf(valueUp));
        tvBottom.setText(String.valueOf((value+1)%10));
    }

    /**
     * Counts steps forward through 0: from 7 to 3 is 10 - 4 = 6 steps, from 3 to 5 is 2. With no
     * change the tile rolls only when multiply asks for full turns.
     */
    public void animateToValue(int newValue, long time, int multiply) {
        if (value < newValue)
            animateTile(time, newValue - value,multiply);
        else if (value > newValue)
            animateTile(time, 10 - (value - newValue), multiply);
        else if (value == newValue)
        {
            if (multiply > 0)
            animateTile(time, 0, multiply);
        }
    }

    private void animateTile(long time, int times, int multiply) {
        // A cancelled step still ends, and with no steps left its end starts no further step of the
        // old roll.
        counter = 0;
        if (set != null && set.isRunning()) set.cancel();
        if (setCopy != null && setCopy.isRunning()) setCopy.cancel();

        set = new AnimatorSet();
        // One step: tvCenter slides from its place up by h, tvBottom from h below into its place;
        // the fixed start values snap both back before every step.
        set.playTogether(
                ObjectAnimator.ofFloat(tvCenter, "translationY", 0, -getPixels(h)),
                ObjectAnimator.ofFloat(tvBottom, "translationY", getPixels(h), 0)
        );

        set.setInterpolator(new LinearInterpolator());
        set.setDuration(time);
        set.addListener(new Animator.AnimatorListener()  {
            @Override
            public void onAnimationStart(Animator animation) {
                tvBottom.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Counts off the step just finished; at 0 the roll stops with tvBottom in place
                // showing value.
                counter--;

                if (counter > 0) {
                    updateNoAnim(value + 1);
                    setCopy.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });

        setCopy = new AnimatorSet();
        setCopy.playTogether(
                ObjectAnimator.ofFloat(tvCenter, "translationY", 0, -getPixels(h)),
                ObjectAnimator.ofFloat(tvBottom, "translationY", getPixels(h), 0)
        );

        setCopy.setInterpolator(new LinearInterpolator());
        setCopy.setDuration(time);
        setCopy.addListener(new Animator.AnimatorListener()  {
            @Override
            public void onAnimationStart(Animator animation) {
                tvBottom.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                counter--;

                if (counter > 0) {
                    updateNoAnim(value+1);
                    set.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });

        // Total steps: multiply 1 and times 1 give 11, one full turn plus one. Set only after both
        // cancels above have run their end callbacks.
        counter = (multiply*10) + times;
        // Only the first step is set up here; each later one is set up by an end callback.
        updateNoAnim(value + 1);
        set.start();
    }

    public void setHeight(int _h) {
        this.h = _h;
    }

    /**
     * Converts dip to whole pixels for the current display, truncating: 60 dip at density 1.5
     * gives 90.
     */
    private int getPixels(int dipValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, getResources().getDisplayMetrics());
    }

    public void setTypeface(Typeface font) {
        tvCenter.setTypeface(font);
        tvBottom.setTypeface(font);
    }
}
