/*
 * Each start runs a PostTask that walks the queue joined with accounts, oldest first, and picks
 * the helper by the account's type. A message counts as sent only when its helper returns true;
 * its queue row is then deleted. Otherwise the message waits for the next start. The service stops
 * itself from onPostExecute, after every queued message has been tried.
 */
package com.cymevik.postr;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

/**
 * Sends every queued message through its network's helper, off the main thread. A message the
 * network accepted is deleted; the others stay queued for the next run. Then the service stops.
 */
public class PostService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only; binding is not supported.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new PostTask().execute();
        // Not restarted if the process is killed; unsent messages stay queued in the database.
        return START_NOT_STICKY;
    }

    private class PostTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            DatabaseHelper db = DatabaseHelper.getDB(PostService.this);
            Cursor cursor = db.getQueuedMessages();
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                // A type that no helper matches leaves posted false, so the message stays queued.
                String type = cursor.getString(1);
                String token = cursor.getString(2);
                String secret = cursor.getString(3);
                String text = cursor.getString(4);
                String photo = cursor.getString(5);
                String sampleSize = cursor.getString(6);
                String lat = cursor.getString(7);
                String lon = cursor.getString(8);
                Boolean posted = false;
                try {
                    if (type.equals(TwitterOAuthHelper.NETWORK_NAME)) {
                        posted = TwitterOAuthHelper.post(text, photo, sampleSize, lat, lon, token, secret);
                    } else if (type.equals(LinkedInOAuthHelper.NETWORK_NAME)) {
                        posted = LinkedInOAuthHelper.post(text, photo, sampleSize, lat, lon, token, secret);
                    } else if (type.equals(AppDotNetOAuthHelper.NETWORK_NAME)) {
                        posted = AppDotNetOAuthHelper.post(text, photo, sampleSize, lat, lon, token, secret);
                    }
                } catch (RuntimeException e) {
                    // No answer from the network: the message stays queued.
                    Log.e("Postr", "PostService RuntimeException: " + e.toString());
                }
                if (posted) {
                    // Column 0 is queue._id, so only this message's row is removed.
                    db.deleteMessage(cursor.getLong(0));
                }
            }
            cursor.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after the loop, so the service stops only when every message
            // has been tried.
            stopSelf();
        }
    }
}
