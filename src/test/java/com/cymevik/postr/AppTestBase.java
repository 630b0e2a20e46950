/*
 * Sets up each Robolectric test of the app: a fresh NetworkServer per test, AsyncTasks run in the
 * calling thread, and the tutorial turned off. After each test it resets two statics so the next
 * test starts without them. The helpers start MainActivity, seed accounts, post a message through
 * PostService, count the queue, make photos and location fixes, and press dialog buttons.
 */
package com.cymevik.postr;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import networks.NetworkServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

// Starts the network stand-in, runs async tasks in the calling thread and clears the app's
// statics between tests.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    NetworkServer networks;
    DatabaseHelper db;

    @Before
    public void setUpNetworks() throws IOException {
        networks = NetworkServer.start();
        // Makes AsyncTasks run at once in the calling thread, so a test can assert right after the
        // action that starts one.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        db = DatabaseHelper.getDB(RuntimeEnvironment.getApplication());
        // With the tutorial flag off, MainActivity starts no TutorialActivity, so the started
        // activity a test reads is the one its own action triggered.
        Postr.getSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("displayTutorial", false).commit();
    }

    @After
    public void tearDown() throws Exception {
        networks.stop();
        // The helper is closed before its static instance is cleared, so the next getDB call opens
        // a new helper.
        db.close();
        // Reflection nulls the DatabaseHelper singleton and MessageFragment's cached thumbnail, so
        // the next test sees neither.
        for (Field field : new Field[]{DatabaseHelper.class.getDeclaredField("instance"), MessageFragment.class.getDeclaredField("messageThumbnail")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    MainActivity start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    // Signs in through the stand-in directly: the stored account's row id.
    String addAccount(String network, String user) {
        // networks.addAccount returns the row id followed by two more values, in the order
        // saveAccount takes them.
        String[] account = networks.addAccount(network, user);
        db.saveAccount(account[0], user, network, account[1], account[2]);
        return account[0];
    }

    // Types the message, presses post and runs the PostService it starts.
    void post(MainActivity activity, String text) {
        MessageFragment.instance.messageEditText.setText(text);
        activity.findViewById(R.id.button_post_message).performClick();
        // This is null when the press started no service, for example when a dialog refused the
        // message; in that case only the looper runs.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (service != null) {
            Robolectric.buildService(PostService.class, service).create().startCommand(0, 1);
        }
        // Runs what the service and dialogs posted to the main thread, so the test asserts after
        // that work is done.
        shadowOf(Looper.getMainLooper()).idle();
    }

    int queued() {
        // The cursor is closed here, so callers get only the count.
        Cursor cursor = db.getQueuedMessages();
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    static File photo(int width, int height) throws IOException {
        // Writes a blank ARGB bitmap of the given size as a JPEG at quality 90 into the app's
        // cache directory. Each call makes a new temp file.
        File file = File.createTempFile("photo", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    // Gives the GPS provider a last known position.
    static void fix(MainActivity activity, double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    // Presses a button of the dialog on screen.
    static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idles the main looper so that work the button's handler posted has run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean shows(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
