/*
 * Test screen that shows the pill-button layout with three of its buttons switched to the checked
 * state.
 */
package com.valdedex.gameon.ui.activity;

import android.os.Bundle;

import com.valdedex.gameon.R;
import com.valdedex.gameon.ui.widget.Button;

public class TestPillsActivity extends ModelActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain checked1, checked2 and checked3 as the app's Button widget, or
        // the casts below fail.
        setContentView(R.layout.activity_test_pills);

        ((Button)findViewById(R.id.checked1)).setChecked(true);
        ((Button)findViewById(R.id.checked2)).setChecked(true);
        ((Button)findViewById(R.id.checked3)).setChecked(true);
    }

}
