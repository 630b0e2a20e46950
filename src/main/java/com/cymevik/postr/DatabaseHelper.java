package com.cymevik.postr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The signed-in accounts and the queue of messages that PostService sends.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * One helper per process, built on the application context so that it holds no activity.
     */
    private static DatabaseHelper instance;

    /**
     * Synchronized so that PostService's task and the screens can't build two helpers at once.
     */
    public static synchronized DatabaseHelper getDB(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        // Raising the version runs onUpgrade, which changes nothing.
        super(context, "postr.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // type is the network's NETWORK_NAME; one row per account and network.
        db.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY, account_id TEXT, name TEXT, type TEXT, "
                + "token TEXT, secret TEXT, selected INTEGER, UNIQUE (account_id, type))");
        // account holds accounts._id. getQueuedMessages joins on it, so a message whose account
        // row is gone is not returned.
        db.execSQL("CREATE TABLE queue (_id INTEGER PRIMARY KEY, account INTEGER, text TEXT, photo TEXT, "
                + "sample_size TEXT, video TEXT, link TEXT, lat TEXT, lon TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only version so far.
    }

    // Stores a signed-in account as selected. Signing in to the same account again renews its
    // name, token and secret.
    public void saveAccount(String accountId, String name, String type, String token, String secret) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("token", token);
        values.put("secret", secret);
        values.put("selected", 1);
        // Update first. No changed row means a new account, which then also needs its key columns;
        // UNIQUE (account_id, type) backs the one-row rule.
        if (getWritableDatabase().update("accounts", values, "account_id = ? AND type = ?", new String[]{accountId, type}) == 0) {
            values.put("account_id", accountId);
            values.put("type", type);
            getWritableDatabase().insert("accounts", null, values);
        }
    }

    // Columns: _id, account_id, label (name and network), type, selected.
    public Cursor getAccounts() {
        // label reads like "@someone (App.net)". NavDrawerLeftFragment reads selected as column 4,
        // account_id as 1 and type as 3.
        return getReadableDatabase().rawQuery("SELECT _id, account_id, name || ' (' || type || ')' AS label, type, selected "
                + "FROM accounts ORDER BY _id", null);
    }

    // Column 0 is the account that queueMessage takes, column 1 its type.
    public Cursor getSelectedAccounts() {
        return getReadableDatabase().rawQuery("SELECT _id, type FROM accounts WHERE selected = 1", null);
    }

    public void toggleAccount(String accountId, String type) {
        // 1 - selected flips 0 and 1, which holds only while selected stays 0 or 1.
        getWritableDatabase().execSQL("UPDATE accounts SET selected = 1 - selected WHERE account_id = ? AND type = ?",
                new Object[]{accountId, type});
    }

    public void queueMessage(String account, String text, String photo, String sampleSize, String video,
                             String link, String lat, String lon) {
        ContentValues values = new ContentValues();
        values.put("account", account);
        values.put("text", text);
        values.put("photo", photo);
        values.put("sample_size", sampleSize);
        values.put("video", video);
        values.put("link", link);
        values.put("lat", lat);
        values.put("lon", lon);
        getWritableDatabase().insert("queue", null, values);
    }

    // Queued messages in the order they were queued. Columns: _id, type, token, secret, text,
    // photo, sample_size, lat, lon.
    public Cursor getQueuedMessages() {
        // Oldest first by queue._id. PostService reads these columns by position, so their order
        // must not change.
        return getReadableDatabase().rawQuery("SELECT queue._id, type, token, secret, text, photo, sample_size, lat, lon "
                + "FROM queue JOIN accounts ON queue.account = accounts._id ORDER BY queue._id", null);
    }

    public void deleteMessage(long id) {
        // An id that is no longer queued deletes nothing.
        getWritableDatabase().delete("queue", "_id = ?", new String[]{Long.toString(id)});
    }
}
