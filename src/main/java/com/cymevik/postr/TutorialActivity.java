/*
 * Runs a two-step tutorial: a screenshot plus a bold-font button that first switches to the second
 * screenshot and relabels itself, then closes the activity. The button's current label picks the
 * step, compared against strings loaded in onCreate. The click listener exists only between
 * onResume and onPause.
 */
package com.cymevik.postr;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class TutorialActivity extends Activity implements View.OnClickListener {

    // Layout Views
    private ImageView screenshot;
    private TextView button;

    // Button String
    private String next;
    private String close;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        // Initialize Layout Views
        screenshot = (ImageView)findViewById(R.id.tutorial_screenshot);
        button = (TextView)findViewById(R.id.tutorial_button);
        // These label strings are what buttonPressed compares against, so they must be loaded
        // before any click.
        next = (String)getText(R.string.global_next);
        close = (String)getText(R.string.global_close);

        // Set font of layout views
        final Typeface boldFont = Typeface.createFromAsset(getAssets(), "fonts/ROCKB.TTF");
        button.setTypeface(boldFont);
    }

    @Override
    public void onClick(View v) {
        buttonPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set click listener on button
        button.setOnClickListener(this);
    }

    @Override
    public void onPause() {
        // The listener is dropped here and restored in onResume, so clicks are handled only while
        // in the foreground.
        super.onPause();
        // Remove click listener from button
        button.setOnClickListener(null);
    }

    private void buttonPressed() {
        String nextOrClose = (String)button.getText();
        // Any label other than next, including close, ends the activity.
        if (nextOrClose.equals(next)) {
            // Change to slide 2
            screenshot.setImageResource(R.drawable.tutorial_screenshot_2);
            button.setText(close);
        } else {
            // Go back to main screen
            finish();
        }
    }
}
