/*
 * Checks MainActivity's first screen, the action bar title and the home toggle, when
 * TutorialActivity is started, and the tutorial's two-step button. Unlike the AppTestBase tests,
 * it leaves the tutorial preference unset, so the first start opens the tutorial.
 */
package com.cymevik.postr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static boolean startsTutorial(MainActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity returns null when nothing was started, hence the check.
        return next != null && next.getComponent().getClassName().equals(TutorialActivity.class.getName());
    }

    @Test
    public void theAppStartsOnTheMessageScreenWithTheDrawersHiddenAndHomeTogglesTheLeftOne() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Spanned title = (Spanned) activity.getActionBar().getTitle();
        assertEquals("Postr", title.toString());
        // The title carries exactly one CustomTypefaceSpan over its text.
        assertEquals(1, title.getSpans(0, title.length(), Postr.CustomTypefaceSpan.class).length);
        assertTrue(activity.findViewById(R.id.message_text).isShown());
        View left = activity.findViewById(R.id.navigation_drawer_left);
        assertFalse(left.isShown());
        assertFalse(activity.findViewById(R.id.navigation_drawer_right).isShown());
        // Home opens the left drawer, and a second press closes it.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(left.isShown());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertFalse(left.isShown());
    }

    @Test
    public void theTutorialOpensOnTheFirstStartOnlyOrWhenTheSettingAsks() {
        assertTrue(startsTutorial(Robolectric.buildActivity(MainActivity.class).setup().get()));
        // A second start after the first one opens no tutorial.
        assertFalse(startsTutorial(Robolectric.buildActivity(MainActivity.class).setup().get()));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = settings.getListView();
        // Clicking the first settings row asks for the tutorial again on the next start.
        list.performItemClick(null, 0, 0);
        assertTrue(startsTutorial(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    @Test
    public void theTutorialShowsSlide2ThenCloses() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        TextView button = (TextView) tutorial.findViewById(R.id.tutorial_button);
        // The first click moves to slide 2 and turns the button's text into the close label. Only
        // the second click finishes the activity.
        button.performClick();
        assertEquals(tutorial.getString(R.string.global_close), button.getText().toString());
        assertEquals(R.drawable.tutorial_screenshot_2, shadowOf(((android.widget.ImageView) tutorial.findViewById(R.id.tutorial_screenshot)).getDrawable()).getCreatedFromResId());
        assertFalse(tutorial.isFinishing());
        button.performClick();
        assertTrue(tutorial.isFinishing());
    }
}
