package com.cymevik.postr;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.Log;

import java.io.IOException;

/**
 * Helpers shared by the app's screens, services and network helpers.
 */
public class Postr {

    // The default shared preferences, which the settings screen writes too.
    public static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    // Sets the text in one of the app's asset fonts, fonts/<name>.
    public static class CustomTypefaceSpan extends MetricAffectingSpan {
        private final Typeface typeface;

        public CustomTypefaceSpan(Context context, String fontName) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName);
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            paint.setTypeface(typeface);
        }

        /**
         * Measuring with the same typeface keeps measured widths equal to the drawn text.
         */
        @Override
        public void updateMeasureState(TextPaint paint) {
            paint.setTypeface(typeface);
        }
    }

    /**
     * Needs the VIBRATE permission.
     */
    public static void vibrate(Context context, long milliseconds) {
        ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(milliseconds);
    }

    public static boolean dataConnectionExists(Context context) {
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // There is no active network info when no network is active.
        return (networkInfo != null) && networkInfo.isConnected();
    }

    // A file:// URI gives its path, a content:// URI the media store's file path, and any other
    // URI (such as an http link, which MessageFragment downloads) its text.
    public static String getPathFromUri(Uri uri, Context context) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        } else if ("content".equals(uri.getScheme())) {
            String path = null;
            // The query may give null or no rows; either way the path stays null.
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(0);
                }
                cursor.close();
            }
            return path;
        }
        // The whole URI text, scheme included.
        return uri.toString();
    }

    // Turns the bitmap upright by the EXIF orientation of the file it was decoded from.
    public static Bitmap orientBitmap(Bitmap bitmap, String path) {
        // Null in gives null out, so a failed decode passes through.
        if (bitmap == null) {
            return null;
        }
        int degrees = 0;
        try {
            // Mirrored orientations fall to the default and stay unrotated. If the EXIF can't be
            // read, degrees stays 0 and the bitmap is returned as decoded.
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
            }
        } catch (IOException e) {
            Log.e("Postr", "Postr orientBitmap IOException: " + e.toString());
        }
        if (degrees == 0) {
            // The same bitmap comes back when no turn is needed.
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // A new bitmap, filtered; the input is left as it is. For example, 4000×3000 turned 90
        // degrees gives 3000×4000.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
