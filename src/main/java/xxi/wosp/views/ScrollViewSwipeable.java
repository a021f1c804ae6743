/*
 * A ScrollView that logs each touch event and each intercept check at verbose level, then hands
 * the event to ScrollView unchanged, so scrolling and what it intercepts stay ScrollView's own.
 */
package xxi.wosp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ScrollViewSwipeable extends ScrollView {

    private Context context;
    private float xDistance, yDistance, lastX, lastY;

    public ScrollViewSwipeable(Context context) {
        super(context);
        this.context = context;
        prepare();
    }

    public ScrollViewSwipeable(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        prepare();
    }

    public ScrollViewSwipeable(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        prepare();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    private void prepare() {
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Logged before ScrollView handles it, once for every event delivered, move events
        // included.
        Log.v("ONTOUTCH","SCROLL_VIEW");
        return super.onTouchEvent(ev);
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        Log.v("ONINTERCEPTTOUTCH","SCROLL_VIEW");
        // Returns ScrollView's own decision, so interception is unchanged.
        return super.onInterceptTouchEvent(ev);
    }

}
