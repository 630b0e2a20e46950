/*
 * Drives sign-in from MainActivity's right drawer through OAuthActivity against the NetworkServer,
 * then checks which accounts the left drawer lists, which of them are selected and where a post
 * goes. signIn opens the sign-in screen and, when given a user, completes the authorization
 * redirect itself. accounts turns the left drawer into one string, so each test can compare the
 * whole drawer with a single assertEquals.
 */
package com.cymevik.postr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {

    // Taps the network in the right drawer and signs in, as the user, through the OAuthActivity
    // that this starts: the WebView's part is the test's.
    private ActivityController<OAuthActivity> signIn(MainActivity activity, int network, String user) throws Exception {
        ListView networks = (ListView) activity.findViewById(R.id.navigation_drawer_right);
        // Position and id are both the network's index in the right drawer. The click should make
        // MainActivity start OAuthActivity, and getNextStartedActivity takes that intent.
        networks.performItemClick(null, network, network);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ActivityController<OAuthActivity> controller = Robolectric.buildActivity(OAuthActivity.class, intent).setup();
        // Runs the main-looper work queued during setup, so the WebView has loaded its first page
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The WebView is taken as the first child of the content view, so OAuthActivity must set
        // it as its content.
        WebView webView = (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        String page = shadowOf(webView).getLastLoadedUrl();
        if (user != null) {
            // Requests the page as the given user would. With redirects off, the response's
            // Location header is the callback URL, which is handed to the WebViewClient the way
            // the WebView would pass on a redirect. A null user skips this and leaves the screen
            // open with no one signed in.
            HttpURLConnection connection = (HttpURLConnection) new URL(page + "&user=" + user).openConnection();
            connection.setInstanceFollowRedirects(false);
            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, connection.getHeaderField("Location"));
            shadowOf(Looper.getMainLooper()).idle();
        }
        return controller;
    }

    /**
     * Builds one entry per left-drawer row: "label on;" or "label off;". The label is column 2 of
     * the row's cursor, and the state is whether the row is checked. An empty drawer gives "".
     */
    private String accounts(MainActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.navigation_drawer_left);
        StringBuilder accounts = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            Cursor row = (Cursor) list.getItemAtPosition(i);
            accounts.append(row.getString(2)).append(list.isItemChecked(i) ? " on;" : " off;");
        }
        return accounts.toString();
    }

    @Test
    public void signingInStoresEachAccountOnceAndTheLeftDrawerListsThem() throws Exception {
        MainActivity activity = start();
        // The sign-in screen finishes itself once it has handled the callback.
        assertTrue(signIn(activity, 0, "ada").get().isFinishing());
        signIn(activity, 1, "Ada%20Lovelace");
        // Signing in to the same network as the same user twice must leave a single row. The %20
        // in the user comes back as a space in the label.
        signIn(activity, 1, "Ada%20Lovelace");
        signIn(activity, 2, "bob");
        assertEquals("@ada (Twitter) on;Ada Lovelace (LinkedIn) on;@bob (App.net) on;", accounts(activity));
        post(activity, "Signed in");
        // All three accounts are selected after sign-in, so one message makes three posts.
        assertEquals(3, networks.posts.size());
    }

    @Test
    public void backingOutStoresNothingAndSaysSo() throws Exception {
        MainActivity activity = start();
        OAuthActivity oAuth = signIn(activity, 0, null).get();
        // Back is pressed on the sign-in page before any callback arrives, so nothing is stored
        // and a failure toast shows.
        oAuth.onBackPressed();
        assertTrue(oAuth.isFinishing());
        assertEquals(activity.getString(R.string.toast_sign_in_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("", accounts(activity));
    }

    @Test
    public void aTapUnselectsAnAccountAndPostsGoOnlyToSelectedOnes() {
        addAccount("Twitter", "ada");
        String bob = addAccount("Twitter", "bob");
        MainActivity activity = start();
        ListView list = (ListView) activity.findViewById(R.id.navigation_drawer_left);
        // Tapping row 0 turns its account off, so only the other account receives the post.
        list.performItemClick(null, 0, 0);
        assertEquals("ada (Twitter) off;bob (Twitter) on;", accounts(activity));
        post(activity, "Only bob");
        assertEquals(1, networks.posts.size());
        assertEquals(bob, networks.posts.get(0).account);
    }

    @Test
    public void offlineTheRightDrawerShowsDialog5AndStartsNothing() {
        MainActivity activity = start();
        // A null active network makes the app see itself as offline.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((ListView) activity.findViewById(R.id.navigation_drawer_right)).performItemClick(null, 0, 0);
        assertEquals(activity.getString(R.string.dialog_5), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
