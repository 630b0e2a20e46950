/*
 * Posts through MainActivity to accounts on the NetworkServer and checks what each network
 * received. This covers the text and its split into numbered parts within each limit, the photo
 * and location, the queue of unsent messages, the dialogs for bad input, and the ad counter.
 * joined and texts turn the recorded posts back into strings that can be compared.
 */
package com.cymevik.postr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.purplebrain.adbuddiz.sdk.AdBuddiz;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import networks.NetworkServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PostTest extends AppTestBase {

    @Test
    public void textToTwitterArrivesAndQueueEmpties() {
        String account = addAccount("Twitter", "ada");
        MainActivity activity = start();
        post(activity, "Hello from Postr");
        assertEquals(1, networks.posts.size());
        NetworkServer.Post post = networks.posts.get(0);
        assertEquals("Twitter", post.network);
        assertEquals(account, post.account);
        assertEquals("Hello from Postr", post.text);
        // A delivered message leaves both the queue and the text box empty.
        assertEquals(0, queued());
        assertEquals("", MessageFragment.instance.messageEditText.getText().toString());
    }

    // The parts of a split message, sent last part first, put back in order without their numbers.
    private static String joined(List<String> parts) {
        List<String> texts = new ArrayList<>();
        for (String part : parts) {
            // Parts are recorded last first, so each one is put at the front. The regex strips a
            // leading prefix such as "(2/3) ".
            texts.add(0, part.replaceFirst("^\\(\\d+/\\d+\\) ", ""));
        }
        return String.join(" ", texts);
    }

    private List<String> texts(String network) {
        List<String> texts = new ArrayList<>();
        for (NetworkServer.Post post : networks.posts) {
            if (post.network.equals(network)) {
                texts.add(post.text);
            }
        }
        return texts;
    }

    @Test
    public void longTextWithPhotoArrivesAsNumberedPartsWithinTheLimit() throws Exception {
        addAccount("Twitter", "ada");
        MainActivity activity = start();
        // 15 copies of a 20-character phrase, trimmed, give 299 characters, which arrive as three
        // parts.
        String text = "Postr posts it all. ".repeat(15).trim();
        MessageFragment.instance.messagePhoto = photo(64, 48).getPath();
        post(activity, text);

        assertEquals(3, networks.posts.size());
        // The last part is sent first.
        assertTrue(networks.posts.get(0).text.startsWith("(3/3) "));
        for (NetworkServer.Post post : networks.posts) {
            // Each part's length, plus 23 when it carries the photo, stays within 140, and only
            // part 1 has the photo.
            assertTrue(post.text.length() + (post.photoSize > 0 ? 23 : 0) <= 140);
            assertEquals(post.text.startsWith("(1/3) "), post.photoSize > 0);
        }
        assertEquals(text, joined(texts("Twitter")));
    }

    @Test
    public void aShortTextWithPhotoMakesRoomForTheLinkAtAWordBreak() {
        // 12 nine-letter words with spaces between them make 119 characters, which with a photo
        // split into two parts. Part 1, at index 1, ends on a whole word.
        String text = "abcdefghi ".repeat(12).trim();
        ArrayList<String> parts = TwitterOAuthHelper.splitTweet(text, true);
        assertEquals(2, parts.size());
        assertTrue(parts.get(1).endsWith("abcdefghi"));
        assertEquals(text, joined(parts));

        // A 169-character link has no space to break at, so it is cut after 132 characters; with
        // the 6-character "(1/2) " prefix that part is 138. The rest of the link goes with " end"
        // into part 2.
        String link = "http://example.com/" + "a".repeat(150);
        parts = TwitterOAuthHelper.splitTweet(link + " end", false);
        assertEquals(Arrays.asList("(2/2) " + link.substring(132) + " end", "(1/2) " + link.substring(0, 132)), parts);
    }

    @Test
    public void oneMessageArrivesAtLinkedInAndAppNetEachWithinItsLimit() {
        addAccount("LinkedIn", "Ada Lovelace");
        addAccount("App.net", "ada");
        MainActivity activity = start();
        fix(activity, 51.5, -0.1);
        activity.findViewById(R.id.button_get_location).performClick();
        // 24 copies of a 25-character phrase, trimmed, give 599 characters. LinkedIn takes the
        // text whole and App.net takes it in three parts.
        String text = "Both networks take this. ".repeat(24).trim();
        post(activity, text);

        assertEquals(Arrays.asList(text), texts("LinkedIn"));
        assertEquals(3, texts("App.net").size());
        assertEquals(text, joined(texts("App.net")));
        for (NetworkServer.Post post : networks.posts) {
            // Only the App.net posts carry the latitude, as "51.5".
            assertEquals(post.network.equals("App.net") ? "51.5" : null, post.lat);
        }
        assertEquals(0, queued());
    }

    @Test
    public void offlineShowsDialog1AndTheMessageGoesWithTheNextOnlinePost() {
        addAccount("Twitter", "ada");
        MainActivity activity = start();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved so the connection can be restored later.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        post(activity, "Offline");
        assertEquals(activity.getString(R.string.dialog_1), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // While offline, the message stays queued and nothing reaches the server.
        assertEquals(1, queued());
        assertTrue(networks.posts.isEmpty());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        post(activity, "Online");
        // The next online post sends the queued message first, then the new one.
        assertEquals(2, networks.posts.size());
        assertEquals("Offline", networks.posts.get(0).text);
        assertEquals(0, queued());
    }

    @Test
    public void emptyTextAndNoSelectedAccountShowDialogsAndQueueNothing() {
        MainActivity activity = start();
        // Blank text gives dialog 2. Text with no account gives dialog 3, and the text stays in
        // the box.
        post(activity, "   ");
        assertEquals(activity.getString(R.string.dialog_2), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        post(activity, "No account");
        assertEquals(activity.getString(R.string.dialog_3), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("No account", MessageFragment.instance.messageEditText.getText().toString());
        assertEquals(0, queued());
    }

    @Test
    public void refusedPostStaysQueued() {
        // These tokens are saved directly rather than obtained from networks.addAccount. The
        // server records no post and the message stays in the queue.
        db.saveAccount("1", "ada", "Twitter", "revoked", "secret");
        MainActivity activity = start();
        post(activity, "Refused");
        assertTrue(networks.posts.isEmpty());
        assertEquals(1, queued());
    }

    @Test
    public void everyFourthMessageShowsAnAd() {
        addAccount("Twitter", "ada");
        MainActivity activity = start();
        // Takes a baseline of the ad SDK's static counter, since earlier tests may already have
        // added to it.
        int shown = AdBuddiz.shownAds;
        for (int i = 1; i <= 3; i++) {
            post(activity, "Message " + i);
        }
        assertEquals(shown, AdBuddiz.shownAds);
        post(activity, "Message 4");
        assertEquals(shown + 1, AdBuddiz.shownAds);
    }
}
