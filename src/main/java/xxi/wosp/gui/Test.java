/*
 * Activity that shows test_layout and closes itself with finish when its bTestBack button is
 * pressed, returning to the screen below it in the back stack.
 */
package xxi.wosp.gui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import xxi.wosp.R;

public class Test extends Activity {
    private Button bBack;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_layout);

        bBack = (Button) findViewById(R.id.bTestBack);

        bBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
