package com.cymevik.postr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.TwitterApi;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;

public class TwitterOAuthHelper {
    /* Static Holder Fields */

    public static final String CALLBACK_URL =  "oauth://twitter";
    public static final String NETWORK_NAME =  "Twitter";
    public static final int OAUTH_VERSION =  1;
    public static final String ACCOUNT_REQUEST_URL = "https://api.twitter.com/1.1/account/verify_credentials.json";
    public static final String ACCOUNT_ID_HOLDER = "id";
    public static final String ACCOUNT_NAME_HOLDER_1 = "screen_name";
    public static final String ACCOUNT_NAME_HOLDER_2 = "";
    public static final String ACCOUNT_NAME_PREFIX = "@";

    /* Twitter API Credentials */

    private static final String API_KEY = "YOUR_TWITTER_API_KEY";
    private static final String API_SECRET = "YOUR_TWITTER_API_SECRET";

    /***** OAuth Service Creation *****/

    public static final OAuthService OAUTH = new ServiceBuilder()
            .provider(TwitterApi.SSL.class)
            .apiKey(API_KEY)
            .apiSecret(API_SECRET)
            .callback(CALLBACK_URL)
            .build();

    /***** Post Tweet *****/

    public static Boolean post(String tweet, String drawable, String sampleSize, String lat, String lon, String token, String secret) {
        String URL;
        // This stays empty for text-only posts. In the media branch it becomes the multipart field
        // name.
        String media = "";

        // Check for image selected
        if (drawable.length() > 0) {
            URL = "https://api.twitter.com/1.1/statuses/update_with_media.json";
            media = "media[]";
        } else {
            URL = "https://api.twitter.com/1.1/statuses/update.json";
        }

        // Prepare Twitter API Request
        Token accessToken = new Token(token,secret);
        OAuthRequest request = new OAuthRequest(Verb.POST, URL);

        // Attempt to add media if any
        if (drawable.length() > 0) {
            File mediaFile = null;
            // Create media temp file in cache dir
            try {
                // If the temp file cannot be created, the media branch is skipped and the request
                // is still signed and sent, with no body.
                mediaFile = File.createTempFile("postr_media_file", ".tmp", MainActivity.cacheDirectory);
            } catch (IOException e) {
                Log.e("Postr","TwitterOAuthHelper IOException: " + e.toString());
                e.printStackTrace();
            }
            if (mediaFile != null) {
                // Resize and rotate bitmap
                BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
                bmpOptions.inJustDecodeBounds = false;
                // The sample size arrives as text. For example, "4" decodes each side at a
                // quarter, so 4000x3000 becomes 1000x750.
                bmpOptions.inSampleSize = Integer.decode(sampleSize);
                Bitmap bitmap = BitmapFactory.decodeFile(drawable, bmpOptions);
                // check orientation of image
                bitmap = Postr.orientBitmap(bitmap, drawable);
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                // The image is always re-encoded as JPEG at quality 95, whatever its source
                // format.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, outputStream);
                byte[] mediaArray = outputStream.toByteArray();
                // Save media to file
                try (FileOutputStream fileOutputStream = new FileOutputStream(mediaFile)) {
                    fileOutputStream.write(mediaArray);
                    fileOutputStream.flush();
                    outputStream.flush();
                    outputStream.close();
                } catch (FileNotFoundException e) {
                    Log.e("Postr","TwitterOAuthHelper FileNotFoundException: " + e.toString());
                    e.printStackTrace();
                } catch (IOException e) {
                    Log.e("Postr","TwitterOAuthHelper IOException: " + e.toString());
                    e.printStackTrace();
                }

                // An empty file means the write failed. No payload or content-type header is then
                // added.
                if (mediaFile.length() > 0) {

                    // Attempt to sign, build and add the payload to HttpPost request
                    try {
                        // Build HttpPost header from account info
                        String headers;
                        // This signs a separate credentials request only to obtain its OAuth
                        // header text, which is forwarded inside the multipart body.
                        OAuthRequest headerRequest = new OAuthRequest(Verb.GET, ACCOUNT_REQUEST_URL);
                        OAUTH.signRequest(accessToken, headerRequest);
                        headers = headerRequest.getHeaders().toString();
                        // The header map prints as "{Authorization=OAuth ...}". Cutting the first
                        // 15 characters ("{Authorization=") and the closing brace leaves only the
                        // OAuth value. This relies on the map holding exactly that one entry.
                        headers = headers.substring(15, headers.length()-1);

                        // Build HTTP Multipart Entity
                        MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
                        multipartEntityBuilder.addPart("x_verify_credentials_authorization", new StringBody(headers));
                        multipartEntityBuilder.addPart("x_auth_service_provider", new StringBody("https://api.twitter.com/1/account/verify_credentials.json"));
                        multipartEntityBuilder.addPart("status", new StringBody(tweet, ContentType.TEXT_PLAIN));
                        multipartEntityBuilder.addPart("format", new StringBody("json", ContentType.TEXT_PLAIN));
                        // Coordinates are added only when both lat and lon are non-empty. One
                        // without the other sends neither.
                        if (lat.length() > 0 && lon.length() > 0) {
                            multipartEntityBuilder.addPart("lat", new StringBody(lat, ContentType.TEXT_PLAIN));
                            multipartEntityBuilder.addPart("long", new StringBody(lon, ContentType.TEXT_PLAIN));
                            multipartEntityBuilder.addPart("display_coordinates", new StringBody("true", ContentType.TEXT_PLAIN));
                        }
                        // The field name is media[] here, set above whenever a drawable path was
                        // given.
                        multipartEntityBuilder.addPart(media, new FileBody(mediaFile, ContentType.DEFAULT_BINARY));


                        // Generate the HttpPost request payload
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        HttpEntity httpEntity = multipartEntityBuilder.build();
                        httpEntity.writeTo(byteArrayOutputStream);

                        // Add HttpPost to Twitter API Request
                        request.addPayload(byteArrayOutputStream.toByteArray());
                        // The multipart boundary lives in this content type, so it must travel
                        // with the payload or the body cannot be parsed.
                        request.addHeader(httpEntity.getContentType().getName(), httpEntity.getContentType().getValue());
                        byteArrayOutputStream.flush();
                        byteArrayOutputStream.close();
                    } catch (IOException e) {
                        Log.e("Postr","TwitterOAuthHelper IOException: " + e.toString());
                        e.printStackTrace();
                    }
                }

                // Delete temp file
                mediaFile.delete();
            }
        } else {
            // Add text to request
            request.addBodyParameter("status", tweet);
            request.addBodyParameter("trim_user", "true");

            // If lat and long are provided, add them
            if (lat.length() > 0 && lon.length() > 0) {
                request.addBodyParameter("lat", lat);
                request.addBodyParameter("long", lon);
                request.addBodyParameter("display_coordinates", "true");
            }
        }

        // Sign the request
        OAUTH.signRequest(accessToken, request);

        // Send request to Twitter
        Response response = request.send();

        // Parse JSON response
        JSONObject json = null;
        try {
            json = new JSONObject(response.getBody());
        } catch (JSONException e) {
            Log.e("Postr","TwitterOAuthHelper JSONException: " + e.getMessage());
            e.printStackTrace();
        }

        // Return status
        if (json != null && !json.has("errors")) {
            return true;
        } else {
            Log.e("Postr","Twitter Response Error");
            return false;
        }
    }

    // Split tweet into multiple tweets if needed
    public static ArrayList<String> splitTweet(String originalTweet, Boolean hasMedia) {
        return splitMessage(originalTweet, hasMedia, 132);
    }

    // Splits a message into numbered parts of at most maxLength characters before their numbers,
    // as splitTweet does at 132; LinkedIn and App.net split their posts with it too.
    static ArrayList<String> splitMessage(String originalTweet, Boolean hasMedia, int maxLength) {
        // Parts are collected in text order here, then copied out numbered.
        ArrayList<String> tweetArray = new ArrayList<String>();
        ArrayList<String> returnArray = new ArrayList<String>();
        // If tweet is greater than 132 characters or has media, break up
        if (originalTweet.length() > maxLength || hasMedia) {
            while (originalTweet.length() > 0) {
                int tweetLength;
                if (originalTweet.length() < maxLength) {
                    tweetLength = originalTweet.length();
                } else {
                    tweetLength = maxLength;
                }
                // Remove the number of characters needed for media
                if (hasMedia) {
                    // Only the first part gives up 24 characters for the media link, and only when
                    // that would push it past 132. For example, 120 characters plus 24 is 144, so
                    // that part drops to 96 before the word break.
                    if ((tweetLength + 24) > maxLength) {
                        tweetLength -= 24;
                    }
                    hasMedia = false;
                }
                // When more text remains than this part takes, the cut moves back to the nearest
                // space so that words are not split. The final shorter piece is taken whole. A
                // word longer than the part, such as a long link, has no space and is cut at the
                // part's length.
                if (originalTweet.length() > tweetLength) {
                    int partLength = tweetLength;
                    while (tweetLength > 0 && originalTweet.charAt(tweetLength) != ' ') {
                        tweetLength--;
                    }
                    if (tweetLength == 0) {
                        tweetLength = partLength;
                    }
                }
                String tweet = originalTweet.substring(0,tweetLength);
                // The taken text is removed and leading and trailing spaces are trimmed, so the
                // next part starts at a word.
                originalTweet = originalTweet.substring(tweetLength).trim();
                tweetArray.add(tweet);
            }

            int tweetTotal = tweetArray.size();
            int tweetCount = tweetTotal - 1;
            if (tweetTotal == 1) {
                returnArray = tweetArray;
            } else {
                // Reverse add tweets to number display in reverse order
                while (tweetCount >= 0) {
                    // The returned list runs from the last part to the first, so three parts come
                    // back as "(3/3) ...", "(2/3) ...", "(1/3) ...". The prefix adds about six
                    // characters beyond the 132.
                    returnArray.add("(" + Integer.toString(tweetCount + 1) + "/" + tweetTotal + ") " + tweetArray.get(tweetCount));
                    tweetCount--;
                }
            }

        } else {
            returnArray.add(originalTweet);
        }
        return returnArray;
    }
}
