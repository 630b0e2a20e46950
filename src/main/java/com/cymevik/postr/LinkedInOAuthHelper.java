/*
 * Posts shares to LinkedIn and supplies the constants that OAuthActivity reads to sign in there
 * with OAuth 1 and to name the account. send builds one multipart request from text fields and an
 * optional photo, signs it with the given service and token, and parses the JSON answer. This
 * helper's post and App.net's post both go through send. PostService calls post with the token and
 * secret stored for the account.
 */
package com.cymevik.postr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.LinkedInApi;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;

public class LinkedInOAuthHelper {
    /* Static Holder Fields */

    public static final String CALLBACK_URL =  "oauth://linkedin";
    public static final String NETWORK_NAME =  "LinkedIn";
    /**
     * Version 1: OAuthActivity first gets a request token, then reads oauth_verifier from the
     * callback.
     */
    public static final int OAUTH_VERSION =  1;
    /**
     * Asks only for the id and both name parts, which the holders below read from the JSON answer
     * as id, firstName and lastName.
     */
    public static final String ACCOUNT_REQUEST_URL = "https://api.linkedin.com/v1/people/~:(id,first-name,last-name)?format=json";
    public static final String ACCOUNT_ID_HOLDER = "id";
    public static final String ACCOUNT_NAME_HOLDER_1 = "firstName";
    public static final String ACCOUNT_NAME_HOLDER_2 = "lastName";
    public static final String ACCOUNT_NAME_PREFIX = "";
    private static final String POST_URL = "https://api.linkedin.com/v1/people/~/shares?format=json";

    /* LinkedIn API Credentials */

    private static final String API_KEY = "YOUR_LINKEDIN_API_KEY";
    private static final String API_SECRET = "YOUR_LINKEDIN_API_SECRET";

    /***** OAuth Service Creation *****/

    public static final OAuthService OAUTH = new ServiceBuilder()
            .provider(LinkedInApi.class)
            .apiKey(API_KEY)
            .apiSecret(API_SECRET)
            .callback(CALLBACK_URL)
            .build();

    /***** Post Share *****/

    // LinkedIn takes no coordinates, so lat and lon are not sent.
    public static Boolean post(String post, String drawable, String sampleSize, String lat, String lon, String token, String secret) {
        // Only the comment is sent, so an empty post gives no text part.
        JSONObject json = send(OAUTH, new Token(token, secret), POST_URL, drawable, sampleSize, "comment", post);

        // Return status
        if (json != null && !json.has("errorCode")) {
            // A parsed answer without errorCode counts as posted. Null means the request or the
            // parsing failed.
            return true;
        } else {
            Log.e("Postr","LinkedIn Response Error");
            return false;
        }
    }

    // Sends the named text fields that aren't empty and the photo, decoded at the sample size,
    // oriented and re-encoded as JPEG, in one signed multipart request. Returns the JSON answer,
    // or null. App.net's helper posts with it too.
    static JSONObject send(OAuthService service, Token accessToken, String url, String drawable, String sampleSize, String... fields) {
        MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
        // fields alternates name and value, so ("comment", "Hi") makes one part named comment.
        for (int i = 0; i < fields.length; i += 2) {
            // Empty values are skipped, such as lat and lon when no position was found.
            if (fields[i + 1].length() > 0) {
                multipartEntityBuilder.addPart(fields[i], new StringBody(fields[i + 1], ContentType.create("text/plain", Consts.UTF_8)));
            }
        }
        if (drawable.length() > 0) {
            BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
            // Integer.decode reads the stored text; a sample size of 2 decodes the photo at half
            // width and half height.
            bmpOptions.inSampleSize = Integer.decode(sampleSize);
            // Rotated upright by the file's EXIF orientation, because the JPEG written below
            // carries no EXIF.
            Bitmap bitmap = Postr.orientBitmap(BitmapFactory.decodeFile(drawable, bmpOptions), drawable);
            ByteArrayOutputStream photo = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, photo);
            multipartEntityBuilder.addPart("photo", new ByteArrayBody(photo.toByteArray(), ContentType.create("image/jpeg"), "photo.jpg"));
        }
        try {
            HttpEntity httpEntity = multipartEntityBuilder.build();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // The entity is written out to bytes because the OAuth request takes its body as a
            // byte payload, not as an entity.
            httpEntity.writeTo(byteArrayOutputStream);
            OAuthRequest request = new OAuthRequest(Verb.POST, url);
            request.addPayload(byteArrayOutputStream.toByteArray());
            // The multipart Content-Type carries the boundary that separates the parts; without it
            // the server cannot split the body.
            request.addHeader(httpEntity.getContentType().getName(), httpEntity.getContentType().getValue());
            // Signed only after the payload and headers are set, using whichever scheme the
            // service's API defines.
            service.signRequest(accessToken, request);
            // A body that isn't JSON throws JSONException, and send then returns null.
            return new JSONObject(request.send().getBody());
        } catch (IOException | JSONException e) {
            Log.e("Postr","LinkedInOAuthHelper send " + e.toString());
            return null;
        }
    }

    // Split a post into multiple posts of LinkedIn's 700 characters if needed
    public static ArrayList<String> splitPost(String originalPost) {
        return TwitterOAuthHelper.splitMessage(originalPost, false, 692);
    }
}
