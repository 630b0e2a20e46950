/*
 * Runs sign-in in two passes of SignInTask, which share networkId and requestToken. The first
 * pass, started from onCreate, gets the authorization page, and the WebView shows it. When the
 * page redirects to the network's callback URL, the WebViewClient starts the second pass with that
 * URL. The second pass trades the verifier or code for an access token, reads the account with it,
 * and saves it through DatabaseHelper. It then refreshes the left drawer before finishing. Any
 * failure, or Back, shows a toast and finishes.
 */
package com.cymevik.postr;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.json.JSONObject;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

/**
 * Signs in to the network given as "networkId" (0 Twitter, 1 LinkedIn, 2 App.net) in a WebView,
 * then stores the account, selected, with its token and secret.
 */
public class OAuthActivity extends Activity {

    // The helpers' fields by network id.
    private static final OAuthService[] OAUTH = {TwitterOAuthHelper.OAUTH, LinkedInOAuthHelper.OAUTH, AppDotNetOAuthHelper.OAUTH};
    private static final int[] OAUTH_VERSION = {TwitterOAuthHelper.OAUTH_VERSION, LinkedInOAuthHelper.OAUTH_VERSION, AppDotNetOAuthHelper.OAUTH_VERSION};
    /**
     * Per network: 0 name, 1 callback URL, 2 account URL, 3 id key, 4 name prefix, 5 and 6 name
     * keys.
     */
    private static final String[][] NETWORK = {
            {TwitterOAuthHelper.NETWORK_NAME, TwitterOAuthHelper.CALLBACK_URL, TwitterOAuthHelper.ACCOUNT_REQUEST_URL,
                    TwitterOAuthHelper.ACCOUNT_ID_HOLDER, TwitterOAuthHelper.ACCOUNT_NAME_PREFIX,
                    TwitterOAuthHelper.ACCOUNT_NAME_HOLDER_1, TwitterOAuthHelper.ACCOUNT_NAME_HOLDER_2},
            {LinkedInOAuthHelper.NETWORK_NAME, LinkedInOAuthHelper.CALLBACK_URL, LinkedInOAuthHelper.ACCOUNT_REQUEST_URL,
                    LinkedInOAuthHelper.ACCOUNT_ID_HOLDER, LinkedInOAuthHelper.ACCOUNT_NAME_PREFIX,
                    LinkedInOAuthHelper.ACCOUNT_NAME_HOLDER_1, LinkedInOAuthHelper.ACCOUNT_NAME_HOLDER_2},
            {AppDotNetOAuthHelper.NETWORK_NAME, AppDotNetOAuthHelper.CALLBACK_URL, AppDotNetOAuthHelper.ACCOUNT_REQUEST_URL,
                    AppDotNetOAuthHelper.ACCOUNT_ID_HOLDER, AppDotNetOAuthHelper.ACCOUNT_NAME_PREFIX,
                    AppDotNetOAuthHelper.ACCOUNT_NAME_HOLDER_1, AppDotNetOAuthHelper.ACCOUNT_NAME_HOLDER_2}};

    private int networkId;
    /**
     * Set by the first pass for OAuth 1 and reused by the second; it stays null for OAuth 2.
     */
    private Token requestToken;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to 0 when the intent has no networkId.
        networkId = getIntent().getIntExtra("networkId", 0);
        webView = new WebView(this);
        setContentView(webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The network sends the user back to the callback with the verifier or code.
                if (url.startsWith(NETWORK[networkId][1])) {
                    new SignInTask().execute(Uri.parse(url));
                    // Returning true keeps the WebView from loading the callback itself.
                    return true;
                }
                return false;
            }
        });
        new SignInTask().execute();
    }

    @Override
    public void onBackPressed() {
        // Back counts as a failed sign-in, so it shows the toast and closes like one.
        signInFailed();
    }

    private void signInFailed() {
        Toast.makeText(this, R.string.toast_sign_in_failed, Toast.LENGTH_LONG).show();
        finish();
    }

    // Without a callback the task gets the page to sign in at; with it, it trades the verifier or
    // code for an access token and stores the account. It gives null when signing in failed.
    private class SignInTask extends AsyncTask<Uri, Void, String> {

        @Override
        protected String doInBackground(Uri... callback) {
            OAuthService service = OAUTH[networkId];
            String[] network = NETWORK[networkId];
            try {
                if (callback.length == 0) {
                    if (OAUTH_VERSION[networkId] == 1) {
                        // OAuth 1 needs the request token before the authorization URL can be
                        // built.
                        requestToken = service.getRequestToken();
                    }
                    return service.getAuthorizationUrl(requestToken);
                }
                String verifier = callback[0].getQueryParameter(OAUTH_VERSION[networkId] == 1 ? "oauth_verifier" : "code");
                Token accessToken = service.getAccessToken(requestToken, new Verifier(verifier));

                // Read the account that the token belongs to.
                OAuthRequest request = new OAuthRequest(Verb.GET, network[2]);
                service.signRequest(accessToken, request);
                JSONObject account = new JSONObject(request.send().getBody());
                // App.net wraps its answers in data.
                if (account.has("data")) {
                    account = account.getJSONObject("data");
                }
                // For App.net this gives "@" plus the username; for LinkedIn, first name X and
                // last name Y give "X Y".
                String name = network[4] + account.getString(network[5]);
                if (network[6].length() > 0) {
                    name += " " + account.getString(network[6]);
                }
                // network[0] becomes the account's type, which PostService uses to route this
                // account's messages.
                DatabaseHelper.getDB(OAuthActivity.this).saveAccount(account.getString(network[3]), name, network[0],
                        accessToken.getToken(), accessToken.getSecret());
                // The empty string tells onPostExecute that the account is stored.
                return "";
            } catch (Exception e) {
                Log.e("Postr", "OAuthActivity Exception: " + e.toString());
                // Any failure ends here, including a missing JSON key.
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null) {
                signInFailed();
            } else if (result.length() > 0) {
                webView.loadUrl(result);
            } else {
                // Requires the left drawer's view to exist, since its instance is set in
                // onCreateView.
                NavDrawerLeftFragment.leftNavDrawerInstance.refreshAccountList();
                finish();
            }
        }
    }
}
