package com.sollario.feedapp;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Placeholder screen opened by the reader platform view's button.
 */
public class Test extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in code with no layout; it shows only the word Test.
        TextView text = new TextView(this);
        text.setText("Test");
        setContentView(text);
    }
}
