/*
 * Tests attaching a photo from the camera, the gallery or a shared link, and toggling the
 * location. Each test checks the thumbnail, the toasts and the draft kept in preferences.
 * MediaStoreProvider is registered under the media store authority and answers the calls the app
 * and platform make. Its static photo path connects the path the app hands over with what a later
 * query returns.
 */
package com.cymevik.postr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AttachTest extends AppTestBase {

    // The media store, as far as the platform and the app ask it: it scans the camera's file://
    // output into a content URI, and gives a content URI's file path.
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Holds the path last passed to call, or a path a test set directly. query returns it
         * whatever URI is asked for.
         */
        static String photo;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Records the file path the caller passes and answers with a fixed content URI.
            photo = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // MatrixCursor needs each row to be as long as the projection, so only a one-column
            // projection is served: the photo path.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{photo});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static String draftPhoto() {
        // Returns the draft's photo path from MainActivity's preferences, or "" when none is
        // stored.
        return MainActivity.preferences.getString("messagePhoto", "");
    }

    @Test
    public void aCameraPhotoShowsItsThumbnailAndStaysInTheDraft() throws Exception {
        // The provider is registered before start so the camera click can reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        MainActivity activity = start();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        activity.findViewById(R.id.button_camera).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera click made the app call the provider with the file it wants the camera to
        // write, which lies in a directory named Postr.
        File file = new File(MediaStoreProvider.photo);
        assertTrue(file.getParent().endsWith("Postr"));
        // Writes a 400x300 JPEG to that path as the camera would, then returns RESULT_OK with no
        // data. The app therefore has to rely on the path it chose itself.
        Files.copy(photo(400, 300).toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(shows(activity, R.id.button_message_photo));
        assertEquals(file.getPath(), draftPhoto());
    }

    @Test
    public void withoutACameraAToastSaysSo() {
        MainActivity activity = start();
        // Without the camera feature, a toast shows and no camera intent is started.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        activity.findViewById(R.id.button_camera).performClick();
        assertEquals(activity.getString(R.string.toast_no_camera_on_device), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aGalleryPhotoShowsItsThumbnailAndDialog7RemovesIt() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.button_select_image).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        // The provider is set up only after start and the picker click, which is enough because
        // the app queries it when the picked URI comes back.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        MediaStoreProvider.photo = photo(400, 300).getPath();
        // The picked URI's id differs from the one call returns. query ignores the URI and gives
        // the path anyway.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertTrue(shows(activity, R.id.button_message_photo));
        assertEquals(MediaStoreProvider.photo, draftPhoto());
        // The 400x300 source is shown at an intrinsic height of 160.
        assertEquals(160, ((ImageView) activity.findViewById(R.id.button_message_photo)).getDrawable().getIntrinsicHeight());

        // Tapping the thumbnail opens dialog 7. Its positive button clears both the view and the
        // draft's path.
        activity.findViewById(R.id.button_message_photo).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(shows(activity, R.id.button_message_photo));
        assertEquals("", MessageFragment.instance.messagePhoto);
    }

    @Test
    public void aFixTurnsTheLocationOnAndASecondPressOff() {
        MainActivity activity = start();
        ImageView button = (ImageView) activity.findViewById(R.id.button_get_location);
        // Without a fix, the press only shows a toast.
        button.performClick();
        assertEquals(activity.getString(R.string.toast_location_unobtainable), ShadowToast.getTextOfLatestToast());

        fix(activity, 48.85, 2.35);
        // Once a fix exists, the press turns location on and swaps the icon; the next press
        // removes it again.
        button.performClick();
        assertEquals(activity.getString(R.string.toast_location_obtained), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.icon_location_on, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        assertEquals(activity.getString(R.string.toast_location_removed), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.icon_location, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aSharedImageLinkIsDownloadedAndShown() throws Exception {
        byte[] image = Files.readAllBytes(photo(300, 200).toPath());
        // Port 0 lets the system pick a free loopback port, which is read back below to build the
        // link.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/photo.jpg", exchange -> {
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        });
        server.start();
        try {
            Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                    .putExtra(Intent.EXTRA_STREAM, Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/photo.jpg"));
            // Because AsyncTasks run inline, by the time start returns the image is downloaded
            // into the cache directory and shown.
            MainActivity activity = start(share);
            assertTrue(shows(activity, R.id.button_message_photo));
            assertTrue(MessageFragment.instance.messagePhoto.startsWith(activity.getCacheDir().getPath()));
        } finally {
            // Stops the server with no delay, even when an assertion failed.
            server.stop(0);
        }
    }
}
