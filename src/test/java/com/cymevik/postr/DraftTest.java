/*
 * Checks that the message draft (text, photo and location) survives pausing, destroying and
 * restarting MainActivity. It also checks that the reset menu empties the draft, and what happens
 * when a shared text meets an existing draft. text reads the live MessageFragment's text field,
 * and share builds a plain-text ACTION_SEND intent.
 */
package com.cymevik.postr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class DraftTest extends AppTestBase {

    private static String text() {
        return MessageFragment.instance.messageEditText.getText().toString();
    }

    private static Intent share(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    @Test
    public void theDraftSurvivesPauseAndResumeAndANewActivity() throws Exception {
        // Built without AppTestBase.start so the test can keep the controller and pause or destroy
        // it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        fix(controller.get(), 1.5, 2.5);
        controller.get().findViewById(R.id.button_get_location).performClick();
        MessageFragment.instance.messagePhoto = photo(40, 30).getPath();
        MessageFragment.instance.messageEditText.setText("Draft");
        // Pausing and resuming must keep the text.
        controller.pause().resume();
        assertEquals("Draft", text());
        controller.pause().stop().destroy();

        // This is a new activity and fragment, so the draft can come only from what the old one
        // saved.
        MainActivity activity = start();
        assertEquals("Draft", text());
        assertTrue(shows(activity, R.id.button_message_photo));
        assertEquals(R.drawable.icon_location_on, shadowOf(((android.widget.ImageView) activity.findViewById(R.id.button_get_location)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void resetThroughDialog8EmptiesTheDraft() {
        MainActivity activity = start();
        MessageFragment.instance.messageEditText.setText("Draft");
        shadowOf(activity).clickMenuItem(R.id.action_reset_message);
        assertEquals(activity.getString(R.string.dialog_8), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", text());
        // Reset removes the stored key instead of storing an empty text.
        assertFalse(MainActivity.preferences.contains("messageText"));
    }

    @Test
    public void aSharedTextFillsAnEmptyMessage() {
        start(share("Shared"));
        assertEquals("Shared", text());
        // An empty draft takes the shared text with no dialog 9.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withADraftDialog9ReplacesItOrKeepsIt() {
        // A draft stored before start makes the share ask through dialog 9.
        Postr.getSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("messageText", "Draft").commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, share("Shared")).setup();
        controller.pause().resume();
        // Pausing and resuming must not show the dialog a second time.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        answer(DialogInterface.BUTTON_NEGATIVE);
        // Once the draft is kept, resuming shows no dialog again.
        controller.pause().resume();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Draft", text());

        // A fresh start with the same share asks again, and the positive button replaces the kept
        // draft.
        start(share("Shared"));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Shared", text());
    }
}
