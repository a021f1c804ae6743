/*
 * A TextView subclass that behaves as a plain TextView: every constructor runs the empty prepare,
 * and both overrides only call their super methods.
 */
package xxi.wosp.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

public class MyTextView extends TextView {

    private Context context;

    public MyTextView(Context context) {
        super(context);
        this.context = context;
        prepare();
    }

    public MyTextView(Context context, int displayWidth) {
        super(context);
        this.context = context;
        prepare();
    }

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        prepare();
    }

    public MyTextView(Context context, AttributeSet attrs, int defStyle) {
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

    /**
     * Text drawing is left wholly to TextView.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
