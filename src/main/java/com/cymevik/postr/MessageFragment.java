/*
 * Composes one outgoing message from text, an optional photo and optional coordinates, then queues
 * database rows for each selected account when the post button is pressed. The draft lives in
 * fields and is mirrored into MainActivity.preferences: onPause saves it with setMessageCache and
 * onResume reads it back with restoreMessageCache, so the draft outlives leaving the screen. A
 * photo comes from the camera or gallery through onActivityResult, or as an http address that
 * DownloadImageTask fetches and saves locally. toggleThumbnailButton then decodes a downsampled
 * copy and shows a thumbnail 160 pixels high. The view fields are looked up in onActivityCreated,
 * which the fragment lifecycle runs before onResume uses them.
 */
package com.cymevik.postr;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MessageFragment extends Fragment implements View.OnClickListener {

    /**
     * Public and static, pointing at the most recently created fragment; assigned in
     * onActivityCreated so other code can reach the live instance.
     */
    public static MessageFragment instance;

    /**
     * Request codes passed to startActivityForResult; onActivityResult tells the camera result
     * from the gallery result by comparing against these two values.
     */
    private static final int ACTION_TAKE_PHOTO = 1;
    private static final int ACTION_SELECT_PHOTO = 2;

    public Activity activity;
    private ImageView buttonTakePhoto;
    private ImageView buttonSelectPhoto;
    private ImageView buttonGetLocation;
    private ImageView buttonPostMessage;
    private ImageView buttonMessagePhoto;
    public EditText messageEditText;
    private DatabaseHelper db;
    /**
     * Static, so the path recorded before launching the camera is still readable when
     * onActivityResult runs, even on a new fragment instance within the same process. An empty
     * string means no capture is pending.
     */
    private static String currentCameraPhotoPath;

    /**
     * Static and shared across fragment instances, so restoreMessageCache can show an already
     * scaled thumbnail without decoding the file again. It is recycled and nulled in onDestroy and
     * removePhoto.
     */
    private static Bitmap messageThumbnail;
    /**
     * Power-of-two inSampleSize chosen in toggleThumbnailButton. It is cached in preferences and
     * sent as a string with every queued row that carries the photo.
     */
    private int messagePhotoSampleSize;

    // Temp message data holders
    private String messageText;
    /**
     * Either a local file path or an http address still waiting to be downloaded. After
     * restoreMessageCache an empty string means no photo.
     */
    public String messagePhoto;
    private String messageVideo;
    private String messageLink;
    /**
     * Kept as strings. A location counts as attached only when both latitude and longitude are
     * non-empty.
     */
    private String messageLatitude;
    private String messageLongitude;

    private ProgressBar progressBar;

    //############
    //# OnCreate #
    //############

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Include ActionBar menu
        setHasOptionsMenu(true);
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_message, container, false);
    }

    /**
     * Views are found through activity.findViewById, so the fragment layout must already be
     * attached to the activity. That holds by this point in the lifecycle, and it does not yet
     * hold in onCreateView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Setup objects and vars
        activity = getActivity();
        db = DatabaseHelper.getDB(activity);
        progressBar = (ProgressBar) activity.findViewById(R.id.thumbnail_progress_bar);

        instance = this;
        buttonTakePhoto = (ImageView) activity.findViewById(R.id.button_camera);
        buttonSelectPhoto = (ImageView) activity.findViewById(R.id.button_select_image);
        buttonGetLocation = (ImageView) activity.findViewById(R.id.button_get_location);
        buttonPostMessage = (ImageView) activity.findViewById(R.id.button_post_message);
        buttonMessagePhoto = (ImageView) activity.findViewById(R.id.button_message_photo);

        // The font is loaded from assets again each time the activity is created and applied only
        // to the message field.
        Typeface rockwell = Typeface.createFromAsset(activity.getAssets(), "fonts/ROCK.TTF");
        messageEditText = (EditText) activity.findViewById(R.id.message_text);
        messageEditText.setTypeface(rockwell);
        messageEditText.requestFocus();

        // Fill message text from earlier
        messageEditText.setText(messageText);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.main, menu);
    }

    /**
     * Every menu selection vibrates first. The three handled items return true; anything else is
     * passed to the superclass, whose return value is used.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // Vibrate
        Postr.vibrate(activity, 10);

        switch (item.getItemId()) {
            case R.id.action_reset_message:
                DialogHelper.showDialog(8, activity, null, null);
                break;
            case R.id.action_add_account:
                NavDrawerRightFragment.rightNavDrawerInstance.open();
                break;
            case R.id.action_settings:
                Intent intent = new Intent(activity, SettingsActivity.class);
                startActivity(intent);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Dispatches by view id. Listeners are attached only between onResume and onPause, so clicks
     * arrive only while the fragment is resumed.
     */
    @Override
    public void onClick(View v) {
        int buttonID = v.getId();
        if (buttonID == R.id.button_camera) {
            cameraButtonPressed();
        } else if (buttonID == R.id.button_select_image) {
            imageButtonPressed();
        } else if (buttonID == R.id.button_get_location) {
            locationButtonPressed();
        } else if (buttonID == R.id.button_post_message) {
            postMessage();
        } else if (buttonID == R.id.button_message_photo) {
            DialogHelper.showDialog(7, activity, null, null);
        }
    }

    /**
     * Runs before onResume when returning from the camera or gallery. That order is why the new
     * photo path is written to preferences below: otherwise restoreMessageCache would overwrite
     * messagePhoto with the older cached value.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == ACTION_TAKE_PHOTO || requestCode == ACTION_SELECT_PHOTO) {

            // Only continue if the activity finished successfully
            if (resultCode == Activity.RESULT_OK) {

                // The gallery returns a content URI, which Postr.getPathFromUri turns into a file
                // path.
                if ((requestCode == ACTION_SELECT_PHOTO) && (intent != null)) {
                    messagePhoto = Postr.getPathFromUri(intent.getData(), activity);
                } else if ((requestCode == ACTION_TAKE_PHOTO) && (currentCameraPhotoPath != null) &&
                        (currentCameraPhotoPath.length() > 0)) {
                    // The camera wrote its full-size image to the file created in
                    // cameraButtonPressed, so the remembered path is used rather than anything in
                    // the result intent.
                    File file = new File(currentCameraPhotoPath);
                    messagePhoto = file.getAbsolutePath();
                    // Add photo to Android gallery
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mediaScanIntent.setData(Uri.fromFile(file));
                    // Asks the media scanner to index the new file so it appears in the device
                    // gallery.
                    activity.sendBroadcast(mediaScanIntent);
                } else {
                    // Shown when a result arrives with no data, for example a gallery result with
                    // a null intent or a camera result with no pending path.
                    Toast.makeText(activity, R.string.toast_error_attaching_image, Toast.LENGTH_LONG).show();
                }
                progressBar.setVisibility(View.GONE);
                // Checks messagePhoto as a whole, so a photo restored earlier also passes even
                // when the branch above failed.
                if ((messagePhoto != null) && (messagePhoto.length() > 0)) {
                    // Clears the pending camera path so a later result cannot reuse a stale file.
                    currentCameraPhotoPath = "";

                    // Begin thumbnail photo conversion
                    setMessageCache();
                    toggleThumbnailButton(true);
                }
            }
        }
    }

    /**
     * Restores the draft before listeners are attached, so the fields and buttons reflect the
     * cached state before any click is handled.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Restore message from SharedPreference cache
        restoreMessageCache();

        // Add click listeners
        buttonTakePhoto.setOnClickListener(this);
        buttonSelectPhoto.setOnClickListener(this);
        buttonGetLocation.setOnClickListener(this);
        buttonPostMessage.setOnClickListener(this);
        buttonMessagePhoto.setOnClickListener(this);
    }

    /**
     * Saves the text currently in the EditText along with the other fields, so typing is not lost
     * when the fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Cache message data
        setMessageCache();

        // Remove click listeners
        buttonTakePhoto.setOnClickListener(null);
        buttonSelectPhoto.setOnClickListener(null);
        buttonGetLocation.setOnClickListener(null);
        buttonPostMessage.setOnClickListener(null);
        buttonMessagePhoto.setOnClickListener(null);
    }

    /**
     * Only the static thumbnail is released here. The next restoreMessageCache finds it null and
     * rebuilds it from messagePhoto, which is still in preferences.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Release the thumbnail bitmap if needed
        if (messageThumbnail != null) {
            messageThumbnail.recycle();
            messageThumbnail = null;
        }
    }

    // Custom Methods

    public void resetMessage() {
        // Preferences are cleared first, then removePhoto empties messagePhoto and the thumbnail,
        // and toggleLocationButton(false) empties both coordinates. The remaining fields are reset
        // by hand, including the sample size back to 1.
        clearMessageCache();
        removePhoto();
        toggleLocationButton(false);
        messageEditText.setText("");
        messageText = "";
        messagePhotoSampleSize = 1;
        messageVideo = "";
        messageLink = "";
        currentCameraPhotoPath = "";
    }

    /**
     * Passing true only changes the icon and expects the coordinates to be set already. Passing
     * false also erases them, so the icon and the data stay consistent.
     */
    public void toggleLocationButton(Boolean attach) {
        if (attach) {
            buttonGetLocation.setImageResource(R.drawable.icon_location_on);
        } else {
            messageLatitude = "";
            messageLongitude = "";
            buttonGetLocation.setImageResource(R.drawable.icon_location);
        }
    }

    /**
     * Passing true with a non-empty messagePhoto shows a spinner and builds a thumbnail. Any other
     * call hides the photo button. A remote photo is handled asynchronously; a local file is
     * decoded on the calling thread.
     */
    public void toggleThumbnailButton(Boolean attach) {
        // Photo == default, remove icon if photo doesn't exist
        if ((attach) && (messagePhoto.length() > 0)) {
            // Start spinner
            progressBar.setVisibility(View.VISIBLE);
            // Any path starting with "http", including https, is treated as remote.
            if (messagePhoto.startsWith("http")) {
                // Download photo, write to file, and generate thumbnail
                if (Postr.dataConnectionExists(activity)) {
                    // The task saves the download to a local file and calls this method again with
                    // that path, which takes the local branch.
                    new DownloadImageTask().execute(messagePhoto);
                } else {
                    // With no connection the spinner is hidden at once, because no download will
                    // hide it later.
                    DialogHelper.showDialog(5, activity, null, null);
                    progressBar.setVisibility(View.GONE);
                }
            } else {
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                // This first pass reads only the image dimensions into bmOptions without
                // allocating pixels.
                bmOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(messagePhoto, bmOptions);

                // Dimensions are not positive if the file couldn't be decoded
                int photoHeight = bmOptions.outHeight;
                int photoWidth = bmOptions.outWidth;

                // A file that can't be decoded reports zero or negative bounds; this block is
                // skipped and only the spinner is hidden.
                if ((photoHeight > 0) && (photoWidth > 0)) {
                    messagePhotoSampleSize = 1;
                    // limit max image size to 2048
                    int requiredWidth = 2048;
                    int requiredHeight = 2048;
                    // The sample size doubles until half of each dimension divided by it is at
                    // most 2048. For an 8000 by 6000 photo, halfWidth is 4000: 4000/1 exceeds
                    // 2048, so it becomes 2; 4000/2 is 2000 and 3000/2 is 1500, so it stops at 2
                    // and decodes a 4000 by 3000 bitmap. A 4000 by 3000 photo stays at 1.
                    final int halfHeight = photoHeight / 2;
                    final int halfWidth = photoWidth / 2;
                    // Calculate the largest sampleSize value (power of 2)
                    while (((halfHeight / messagePhotoSampleSize) > requiredHeight)
                            || ((halfWidth / messagePhotoSampleSize) > requiredWidth)) {
                        messagePhotoSampleSize *= 2;
                    }

                    bmOptions.inSampleSize = messagePhotoSampleSize;

                    // Image thumbnail scaling
                    int scaledThumbnailHeight = 160;
                    // Width keeps the original aspect ratio with integer division. For 4000 by
                    // 3000 it is 160*4000/3000 = 213.
                    int scaledThumbnailWidth = ((scaledThumbnailHeight * photoWidth) / photoHeight);

                    // Decode the downsampled bitmap and correct its orientation
                    bmOptions.inJustDecodeBounds = false;
                    Bitmap bitmap = BitmapFactory.decodeFile(messagePhoto, bmOptions);
                    bitmap = Postr.orientBitmap(bitmap, messagePhoto);
                    if (bitmap != null) {
                        // When the file's dimensions are landscape but the bitmap returned by
                        // orientBitmap is portrait, the two target sizes swap. A rotated 4000 by
                        // 3000 photo therefore becomes a thumbnail 160 wide and 213 high instead
                        // of being stretched.
                        if (((photoWidth > photoHeight) && (bitmap.getWidth() < bitmap.getHeight()))) {
                            messageThumbnail = Bitmap.createScaledBitmap(bitmap, scaledThumbnailHeight,
                                    scaledThumbnailWidth, true);
                        } else {
                            messageThumbnail = Bitmap.createScaledBitmap(bitmap, scaledThumbnailWidth,
                                    scaledThumbnailHeight, true);
                        }
                    }
                    // Shows whatever messageThumbnail holds after the decode; if bitmap was null,
                    // any previous thumbnail is still there.
                    if (messageThumbnail != null) {
                        // Set the image icon as the thumbnail
                        buttonMessagePhoto.setImageBitmap(messageThumbnail);
                        buttonMessagePhoto.setVisibility(View.VISIBLE);
                    }

                    // Cleanup image memory usage
                    if (bitmap != null) {
                        // The downsampled full bitmap is no longer needed once the scaled copy
                        // exists, so its pixel memory is released right away.
                        bitmap.recycle();
                    }
                }

                // Stop spinner
                progressBar.setVisibility(View.GONE);
            }
        } else {
            // No photo thumbnail to show; reset icon
            buttonMessagePhoto.setImageDrawable(null);
            // Clearing the drawable drops the view's reference to the bitmap, so removePhoto can
            // recycle it.
            buttonMessagePhoto.setVisibility(View.GONE);
        }
    }

    /**
     * The keys written here must match those read in restoreMessageCache and removed in
     * clearMessageCache. apply() commits in the background, and the in-memory preferences see the
     * values immediately.
     */
    private void setMessageCache() {
        SharedPreferences.Editor spEditor = MainActivity.preferences.edit();
        spEditor.putString("messageText", messageEditText.getText().toString());
        spEditor.putString("messagePhoto", messagePhoto);
        spEditor.putInt("messagePhotoSampleSize", messagePhotoSampleSize);
        spEditor.putString("messageVideo", messageVideo);
        spEditor.putString("messageLink", messageLink);
        spEditor.putString("messageLatitude", messageLatitude);
        spEditor.putString("messageLongitude", messageLongitude);
        spEditor.apply();
    }

    /**
     * Defaults of empty strings and a sample size of 1 apply when a key is absent, for example
     * after clearMessageCache.
     */
    public void restoreMessageCache() {
        // Load our SharedPreferences
        messageText = MainActivity.preferences.getString("messageText", "");
        messagePhoto = MainActivity.preferences.getString("messagePhoto", "");
        messagePhotoSampleSize = MainActivity.preferences.getInt("messagePhotoSampleSize", 1);
        messageVideo = MainActivity.preferences.getString("messageVideo", "");
        messageLink = MainActivity.preferences.getString("messageLink", "");
        messageLatitude = MainActivity.preferences.getString("messageLatitude", "");
        messageLongitude = MainActivity.preferences.getString("messageLongitude", "");

        // Repopulate the fields with the data we restored
        messageEditText.setText(messageText);

        // The location icon is only switched on here and never off. An empty location leaves the
        // button as it was.
        if ((messageLatitude.length() > 0) && (messageLongitude.length() > 0)) {
            // highlight the geo share button
            toggleLocationButton(true);
        }
        // Reusing the static thumbnail avoids decoding the file on every resume. It is rebuilt
        // from messagePhoto only when it has been released.
        if (messageThumbnail != null) {
            // Set the image icon as the thumbnail
            buttonMessagePhoto.setImageBitmap(messageThumbnail);
            buttonMessagePhoto.setVisibility(View.VISIBLE);
        } else if (messagePhoto.length() > 0) {
            toggleThumbnailButton(true);
        }
    }

    /**
     * Removes exactly the seven keys setMessageCache writes, so the next restore falls back to its
     * defaults.
     */
    private void clearMessageCache() {
        SharedPreferences.Editor spEditor = MainActivity.preferences.edit();
        spEditor.remove("messageText");
        spEditor.remove("messagePhoto");
        spEditor.remove("messagePhotoSampleSize");
        spEditor.remove("messageVideo");
        spEditor.remove("messageLink");
        spEditor.remove("messageLatitude");
        spEditor.remove("messageLongitude");
        spEditor.apply();
    }

    /**
     * Only an ACTION_SEND intent changes anything. The shared text or image is written to
     * preferences and then loaded through restoreMessageCache, the same path a normal resume uses.
     */
    public void loadSharedContent() {
        // Set message content if added from another app
        Intent intent = activity.getIntent();

        // Empty defaults keep the equals check below false when the activity has no intent.
        String action = "";
        String type = "";
        if (intent != null) {
            action = intent.getAction();
            type = intent.getType();
        }

        if (Intent.ACTION_SEND.equals(action)) {

            // Clear the current message
            resetMessage();
            // A fresh editor is opened after resetMessage has cleared the cache, so only the
            // shared content is restored. Afterwards the activity's intent is replaced with a
            // plain one, so the same share is not applied again.
            SharedPreferences.Editor spEditor = MainActivity.preferences.edit();

            // Plain text fills only the message text. Image types store a file path that
            // restoreMessageCache then turns into a thumbnail.
            if ("text/plain".equals(type)) {
                spEditor.putString("messageText", intent.getStringExtra(Intent.EXTRA_TEXT));
            } else if (type.startsWith("image/")) {
                Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                // Add photo here
                spEditor.putString("messagePhoto", Postr.getPathFromUri(imageUri, activity));
            }

            // Save changes to SharedPreferences
            spEditor.apply();

            // Update the page
            restoreMessageCache();

            // Reset the flag so we don't repopulate the message unintentionally the next time Postr opens
            activity.setIntent(new Intent(activity.getApplicationContext(), MainActivity.class));
        }
    }

    /**
     * The bitmap is recycled before messagePhoto is emptied. toggleThumbnailButton(false) then
     * hides the button and drops its reference to the bitmap.
     */
    public void removePhoto() {
        // Clear photo data/memory
        if (messageThumbnail != null) {
            messageThumbnail.recycle();
            messageThumbnail = null;
        }
        messagePhoto = "";
        toggleThumbnailButton(false);
    }

    /**
     * Requires a camera feature on the device. It creates an empty file under the public
     * Pictures/Postr directory and passes its URI as EXTRA_OUTPUT, so the camera writes the
     * full-size image there and onActivityResult reads it back.
     */
    private void cameraButtonPressed() {
        // Vibrate
        Postr.vibrate(activity, 10);

        if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {

            File storageDir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), "Postr/");
            if (!storageDir.exists()) {
                storageDir.mkdirs();
            }

            // The timestamp resolves to the second. createTempFile adds its own generated
            // characters between prefix and suffix, so two captures in the same second get
            // different files.
            String imageFileName = "Postr_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            File image = null;
            try {
                image = File.createTempFile(imageFileName, ".jpg", storageDir);
            } catch (IOException e) {
                Log.e("Postr", "MessageFragment IOException: " + e.toString());
                e.printStackTrace();
            }

            // The camera is launched only when a file was actually created, because its path must
            // be remembered for onActivityResult.
            if (image != null) {
                // Remember where the camera will write the photo
                currentCameraPhotoPath = image.getAbsolutePath();
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(image));
                startActivityForResult(cameraIntent, ACTION_TAKE_PHOTO);
            } else {
                Toast.makeText(activity, R.string.toast_camera_file_error, Toast.LENGTH_LONG).show();
                // Clearing the path prevents an old capture location from being picked up by a
                // later result.
                currentCameraPhotoPath = "";
            }
        } else {
            Toast.makeText(activity, R.string.toast_no_camera_on_device, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Caches the draft before leaving for the gallery, so restoreMessageCache still holds the
     * current text when the fragment resumes.
     */
    private void imageButtonPressed() {
        // Vibrate
        Postr.vibrate(activity, 10);

        // Cache message data
        setMessageCache();

        // Launch image gallery
        Intent imagePickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(imagePickerIntent, ACTION_SELECT_PHOTO);
    }

    /**
     * Acts as a toggle: an attached location is removed, and otherwise a fix is requested.
     */
    private void locationButtonPressed() {
        // Vibrate
        Postr.vibrate(activity, 10);

        // Attach geo location to post
        if ((messageLatitude.length() > 0) && (messageLongitude.length() > 0)) {
            // Toggle off
            toggleLocationButton(false);
            Toast toast = Toast.makeText(activity, getText(R.string.toast_location_removed), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 200);
            toast.show();
        } else {
            // A one-shot query: the helper is stopped right after getPosition, whose result may be
            // null when no fix is available.
            PositionHelper locFinder = new PositionHelper(activity);
            Location location = locFinder.getPosition();
            locFinder.stop();
            if (location != null) {
                // Coordinates are stored as the decimal strings String.valueOf produces for
                // doubles and are queued in that form.
                messageLatitude = String.valueOf(location.getLatitude());
                messageLongitude = String.valueOf(location.getLongitude());
                Toast toast = Toast.makeText(activity, getText(R.string.toast_location_obtained), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 0, 200);
                toast.show();
                toggleLocationButton(true);
            } else {
                Toast toast = Toast.makeText(activity, getText(R.string.toast_location_unobtainable), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 0, 200);
                toast.show();
                toggleLocationButton(false);
            }
        }
    }

    /**
     * The trimmed text must be non-empty, so a photo or location without text is rejected with a
     * dialog. Each selected account row gets its own queued rows: column 0 is passed through to
     * queueMessage, and column 1 chooses how the text is split.
     */
    private void postMessage() {
        // Vibrate
        Postr.vibrate(activity, 10);

        messageText = messageEditText.getText().toString().trim();
        if (messageText.length() > 0) {
            Cursor cursor = db.getSelectedAccounts();
            if ((cursor != null) && (cursor.getCount() > 0)) {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    // For Twitter the split is told whether media is attached. The photo and
                    // sample size go only on the last chunk; earlier rows carry empty strings.
                    // With three chunks, indices 0 and 1 get no photo and index 2 gets it.
                    if (cursor.getString(1).equals("Twitter")) {
                        // Split tweets as needed
                        Boolean mediaExists = false;
                        if (messagePhoto.length() > 0) {
                            mediaExists = true;
                        }

                        ArrayList<String> tweets = TwitterOAuthHelper.splitTweet(messageText, mediaExists);
                        int numberOfTweets = tweets.size() - 1;
                        String thisPhoto = "";
                        String thisPhotoSampleSize = "";
                        for (int i = 0; i <= numberOfTweets; i++) {
                            if (i == numberOfTweets) {
                                // This is the last tweet
                                thisPhoto = messagePhoto;
                                thisPhotoSampleSize = Integer.toString(messagePhotoSampleSize);
                            }
                            db.queueMessage(cursor.getString(0), tweets.get(i),
                                    thisPhoto, thisPhotoSampleSize, messageVideo,
                                    messageLink, messageLatitude, messageLongitude);
                        }
                    } else if (cursor.getString(1).equals("LinkedIn")) {
                        // Split posts as needed
                        ArrayList<String> posts = LinkedInOAuthHelper.splitPost(messageText);
                        int numberOfPosts = posts.size() - 1;
                        for (int i = 0; i <= numberOfPosts; i++) {
                            db.queueMessage(cursor.getString(0), posts.get(i),
                                    messagePhoto, Integer.toString(messagePhotoSampleSize),
                                    messageVideo, messageLink, messageLatitude, messageLongitude);
                        }
                    } else if (cursor.getString(1).equals("App.net")) {
                        // Split posts as needed
                        Boolean mediaExists = false;
                        if (messagePhoto.length() > 0) {
                            mediaExists = true;
                        }

                        // Same scheme as Twitter: the split knows about media, and only the final
                        // post gets the photo.
                        ArrayList<String> posts = AppDotNetOAuthHelper.splitPost(messageText, mediaExists);
                        int numberOfPosts = posts.size() - 1;
                        String thisPhoto = "";
                        String thisPhotoSampleSize = "";
                        for (int i = 0; i <= numberOfPosts; i++) {
                            if (i == numberOfPosts) {
                                // This is the last post
                                thisPhoto = messagePhoto;
                                thisPhotoSampleSize = Integer.toString(messagePhotoSampleSize);
                            }
                            db.queueMessage(cursor.getString(0), posts.get(i),
                                    thisPhoto, thisPhotoSampleSize, messageVideo,
                                    messageLink, messageLatitude, messageLongitude);
                        }
                    } else {
                        // Any other service receives the whole text in a single row with the
                        // photo.
                        db.queueMessage(cursor.getString(0), messageText, messagePhoto,
                                Integer.toString(messagePhotoSampleSize), messageVideo,
                                messageLink, messageLatitude, messageLongitude);
                    }
                }

                // Close the cursor
                cursor.close();

                // Launch PostService if data connection exists
                if (Postr.dataConnectionExists(activity)) {
                    // The service is started only when a connection exists. Otherwise the rows
                    // stay queued in the database and a dialog is shown.
                    activity.startService(new Intent(activity.getApplicationContext(), PostService.class));
                    Toast toast = Toast.makeText(activity, getText(R.string.message_posting), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 0, 250);
                    toast.show();
                } else {
                    DialogHelper.showDialog(1, activity, null, null);
                }

                // The draft is reset once the rows are queued, whether or not the service was
                // started.
                resetMessage();
                MainActivity.displayAdvert(activity);
            } else {
                // Accounts Empty
                if (cursor != null) {
                    // The cursor is closed even when it holds no rows.
                    cursor.close();
                }
                DialogHelper.showDialog(3, activity, null, null);
            }
        } else {
            // Message Empty
            DialogHelper.showDialog(2, activity, null, null);
        }
    }

    /**
     * Fetches a remote photo on a worker thread, then saves it as a local JPEG on the UI thread
     * and builds the thumbnail from that file.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... urls) {
            Bitmap downloadedImage = null;
            // Only the first address is used. The stream is closed by try-with-resources, and the
            // result is null when the connection fails or the data cannot be decoded.
            try (InputStream inputStream = new URL(urls[0]).openConnection().getInputStream()) {
                downloadedImage = BitmapFactory.decodeStream(inputStream);
            } catch (IOException e) {
                Log.e("Postr", "DownloadImageTask doInBackground IOException: " + e.toString());
                e.printStackTrace();
            }
            return downloadedImage;
        }

        /**
         * Runs on the UI thread, so it can update views and call toggleThumbnailButton directly.
         */
        @Override
        protected void onPostExecute(Bitmap result) {
            // Download failed; stop spinner
            if (result == null) {
                progressBar.setVisibility(View.GONE);
                return;
            }
            try {
                // The hex form of System.nanoTime is part of the prefix, and createTempFile adds
                // its own unique part, so repeated downloads get separate files in
                // MainActivity.cacheDirectory.
                File photo = File.createTempFile(
                        "postr_downloaded_media_file_" + Long.toHexString(System.nanoTime()),
                        ".jpg", MainActivity.cacheDirectory);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Re-encodes the decoded bitmap as JPEG at quality 100, whatever format the server
                // returned, so the saved file matches the .jpg suffix.
                result.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                byte[] bitmapdata = bos.toByteArray();
                try (FileOutputStream fos = new FileOutputStream(photo)) {
                    fos.write(bitmapdata);

                    fos.flush();
                }
                bos.flush();
                bos.close();

                // Run again on the local file to generate thumbnail
                messagePhoto = photo.getAbsolutePath();
                // messagePhoto now holds a local path, so this call takes the local branch and
                // decodes the thumbnail synchronously.
                toggleThumbnailButton(true);
            } catch (IOException e) {
                Log.e("Postr", "MessageFragment toggleThumbnailButton IOException: " + e.toString());
                e.printStackTrace();
            }
            // Hides the spinner even when saving failed, because in that case the thumbnail step
            // never ran to hide it.
            progressBar.setVisibility(View.GONE);
        }
    }

}
