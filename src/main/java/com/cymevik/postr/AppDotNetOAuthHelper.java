/*
 * Posts to App.net and supplies the constants that OAuthActivity reads, by network id, to sign in
 * there and name the account. NETWORK_NAME is the type that PostService matches before it calls
 * post. OAUTH is built once from AppDotNetApi and the app's credentials. It drives sign-in and
 * signs each post, which goes out as a multipart request through LinkedInOAuthHelper.send.
 */
package com.cymevik.postr;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONObject;
import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.DefaultApi20;
import org.scribe.extractors.AccessTokenExtractor;
import org.scribe.extractors.JsonTokenExtractor;
import org.scribe.model.OAuthConfig;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;
import org.scribe.utils.OAuthEncoder;

public class AppDotNetOAuthHelper {
    /* Static Holder Fields */

    public static final String CALLBACK_URL =  "oauth://appdotnet";
    /**
     * Stored as the account's type, and compared by PostService to route a queued message here.
     */
    public static final String NETWORK_NAME =  "App.net";
    /**
     * With 2, OAuthActivity fetches no request token and reads the callback's code parameter
     * instead of oauth_verifier.
     */
    public static final int OAUTH_VERSION =  2;
    /**
     * OAuthActivity GETs this, signed with the new token, and unwraps the answer's data object
     * before reading the keys below.
     */
    public static final String ACCOUNT_REQUEST_URL = "https://alpha-api.app.net/stream/0/users/me";
    public static final String ACCOUNT_ID_HOLDER = "id";
    public static final String ACCOUNT_NAME_HOLDER_1 = "username";
    public static final String ACCOUNT_NAME_HOLDER_2 = "";
    public static final String ACCOUNT_NAME_PREFIX = "@";
    private static final String POST_URL = "https://alpha-api.app.net/stream/0/posts";

    /* App.net API Credentials */

    private static final String API_KEY = "YOUR_APPDOTNET_CLIENT_ID";
    private static final String API_SECRET = "YOUR_APPDOTNET_CLIENT_SECRET";

    /***** OAuth Service Creation *****/

    // App.net's OAuth 2 endpoints; its access token comes back as JSON.
    public static class AppDotNetApi extends DefaultApi20 {
        @Override
        public String getAccessTokenEndpoint() {
            return "https://account.app.net/oauth/access_token";
        }

        @Override
        public Verb getAccessTokenVerb() {
            return Verb.POST;
        }

        @Override
        public AccessTokenExtractor getAccessTokenExtractor() {
            return new JsonTokenExtractor();
        }

        @Override
        public String getAuthorizationUrl(OAuthConfig config) {
            // The request token plays no part here. The scope "basic write_post" and the callback
            // come from OAUTH and are URL-encoded.
            return "https://account.app.net/oauth/authenticate?client_id=" + config.getApiKey()
                    + "&response_type=code&redirect_uri=" + OAuthEncoder.encode(config.getCallback())
                    + "&scope=" + OAuthEncoder.encode(config.getScope());
        }
    }

    /**
     * Shared by sign-in and posting: OAuthActivity takes it as network id 2, and post uses it to
     * sign.
     */
    public static final OAuthService OAUTH = new ServiceBuilder()
            .provider(AppDotNetApi.class)
            .apiKey(API_KEY)
            .apiSecret(API_SECRET)
            .callback(CALLBACK_URL)
            .scope("basic write_post")
            .build();

    /***** Post Message *****/

    public static Boolean post(String post, String drawable, String sampleSize, String lat, String lon, String token, String secret) {
        // Fields go as name/value pairs, and send drops any pair with an empty value, so lat and
        // lon are left out when they are empty.
        JSONObject json = LinkedInOAuthHelper.send(OAUTH, new Token(token, secret), POST_URL, drawable, sampleSize,
                "text", post, "latitude", lat, "longitude", lon);

        // Return status: App.net answers data only for an accepted post
        if (json != null && json.has("data")) {
            return true;
        } else {
            Log.e("Postr","App.net Response Error");
            return false;
        }
    }

    // Split a post into multiple posts of App.net's 256 characters if needed
    public static ArrayList<String> splitPost(String originalPost, Boolean hasMedia) {
        return TwitterOAuthHelper.splitMessage(originalPost, hasMedia, 248);
    }
}
