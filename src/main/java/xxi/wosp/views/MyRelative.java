/*
 * A RelativeLayout that takes every touch event for itself and hands each one to all of its
 * children in turn, so every child sees the whole gesture rather than only the child under the
 * finger.
 */
package xxi.wosp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class MyRelative extends RelativeLayout {

    private Context context;
    public MyRelative(Context context) {
        super(context);
        this.context = context;
        prepare();
    }

    public MyRelative(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        prepare();
    }

    public MyRelative(Context context, AttributeSet attrs, int defStyle) {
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
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            default:
            {
                // forward every touch event to all children
                for (int i = 0; i < this.getChildCount(); ++i) {
                    View nextChild = this.getChildAt(i);
                    // The same event object goes to each child as received, with no shift of its
                    // coordinates into the child's space.
                    nextChild.dispatchTouchEvent(event);
                }
            }
            break;
        }
        // Consuming the down event keeps the rest of the gesture coming to this layout.
        return true;

    }

    /**
     * Returning true claims every gesture, so children receive events only through the loop above,
     * each event once.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            default:
            {
                return true;
            }
        }
    }

}
