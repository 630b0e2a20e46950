package com.cymevik.postr;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.ViewConfiguration;

import com.purplebrain.adbuddiz.sdk.AdBuddiz;

import java.io.File;
import java.lang.reflect.Field;

/**
 * The host activity for both navigation drawers and the message screen. It also handles incoming
 * shares and ad pacing.
 */
public class MainActivity extends ActionBarActivity implements NavDrawerLeftFragment.NavigationDrawerCallbacks, NavDrawerRightFragment.NavigationDrawerCallbacks{

    public static SharedPreferences preferences;
    public static File cacheDirectory;                  // Internal cache directory for storing images locally to share
    private DatabaseHelper db;
    private NavDrawerLeftFragment navDrawerLeft;
    private NavDrawerRightFragment navDrawerRight;
    private Intent promptedShare;                       // The share whose replace prompt is already shown

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Set actionbar title.
        ActionBar actionbar = getSupportActionBar();
        actionbar.setIcon(null);
        actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
        SpannableString actionBarTitle = new SpannableString(getResources().getString(R.string.app_name));
        actionBarTitle.setSpan(new Postr.CustomTypefaceSpan(getApplicationContext(), "ROCKB.TTF"), 0, actionBarTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionbar.setTitle(actionBarTitle);

        db = DatabaseHelper.getDB(this);
        // These preferences must be assigned before the drawers, onStart and the static helpers
        // read MainActivity.preferences.
        MainActivity.preferences = Postr.getSharedPreferences(this);

        // Set up the drawer.
        navDrawerLeft = (NavDrawerLeftFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer_left);
        navDrawerLeft.setUp(R.id.navigation_drawer_left, (DrawerLayout) findViewById(R.id.drawer_layout));
        navDrawerRight = (NavDrawerRightFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer_right);
        navDrawerRight.setUp(R.id.navigation_drawer_right, (DrawerLayout) findViewById(R.id.drawer_layout));

        // Set internal cached directory.
        MainActivity.cacheDirectory = getCacheDir();

        // AdBuddiz
        AdBuddiz.cacheAds(this);

        // Establish starting fragment for the app container.
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.container, new MessageFragment()).commit();

        // Hide the overflow from the action bar.
        try {
            ViewConfiguration viewConfig = ViewConfiguration.get(this);
            // Reflection on a private platform field. If it is absent or inaccessible, the
            // exception is logged and the overflow menu keeps its default behavior.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null){
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(viewConfig, false);
            }
        }
        catch (Exception ex) {
            Log.e("Postr", "Exception: " + ex.toString());
        }

        // IF total message count doesn't exist, create a preference (used to display adbuddiz.)
        if(!preferences.contains("totalMessageCount")){
            MainActivity.updateTotalMessageCount(0);
        }
    }

    @Override
    public void onStart(){
        super.onStart();

        // Automatically display tutorial on first start.
        if(!preferences.contains("displayTutorial") || preferences.getBoolean("displayTutorial", true)){
            // The tutorial is launched at most once. The flag is written as false right after the
            // start, so later starts skip it.
            startActivity(new Intent(this, TutorialActivity.class));
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("displayTutorial", false);
            editor.commit();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Check for incoming share contents.
        handleShareIntent(getIntent());
    }

    @Override
    // User left-clicks an account in the LEFT navigation drawer
    public void onLeftNavigationDrawerItemSelected(int position, String id, String type){
        Postr.vibrate(this, 10L);
        // Set the enabled/disabled status of the selected account.
        db.toggleAccount(id, type);
        // Refresh the active, enabled accounts in the left naigation drawer.
        NavDrawerLeftFragment.leftNavDrawerInstance.refreshAccountList();
    }

    @Override
    // User clicks a network in the RIGHT navigation drawer
    public void onRightNavigationDrawerItemSelected(int position) {
        Postr.vibrate(this, 10L);
        // Make sure active data connection exists before starting OAuth process.
        if(Postr.dataConnectionExists(this)){
            Intent oAuthIntent = new Intent(this, OAuthActivity.class);
            // The drawer position is passed as the network id, so the item order must match
            // OAuthActivity's ids.
            oAuthIntent.putExtra("networkId", position);
            startActivity(oAuthIntent);
        }
        else{
            // Dialog 5 is shown instead of starting OAuth when there is no data connection.
            DialogHelper.showDialog(5, this, null, null);
        }
    }


    // Process share intent data.
    private void handleShareIntent(Intent intent){
        // Get intent, action and MIME type.
        String action = intent.getAction();
        String type = intent.getType();

        // If the share intent exists.
        if(Intent.ACTION_SEND.equals(action) && type != null){

            // Validate message contents exist and fragment stream is not currently being used/populated.
            if(MainActivity.preferences.getString("messageText", "").length() > 0 || MainActivity.preferences.getString("messagePhoto", "").length() > 0){
                // Prompt the user before replacing active message contents with the incoming share contents,
                // once for each share, so that a later resume doesn't ask again.
                if(intent != promptedShare){
                    promptedShare = intent;
                    DialogHelper.showDialog(9, this, null, null);
                }
            }
            else{
                // Relies on MessageFragment.instance already existing. The fragment is only placed
                // by onCreate's replace transaction.
                MessageFragment.instance.loadSharedContent();
            }
        }
    }

    // Update the shared preference of the total number of messages sent by the user.
    private static void updateTotalMessageCount(int totalMessageCount){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("totalMessageCount", totalMessageCount);
        editor.commit();
    }

    // Controls the display of ads to the user.
    // Note: AdBuddiz initializes and caches an advertisement in the MainActivity.onCreate() method
    public static void displayAdvert(Activity context){

        // Increment message count.
        int totalMessageCount = MainActivity.preferences.getInt("totalMessageCount", 0)+1;

        // Display the advert every 4th message.
        if(Postr.dataConnectionExists(context) && totalMessageCount % 4 == 0){
            // Skipped when no ad is cached or no connection exists, but the count below is still
            // saved, so that 4th-message slot passes without an ad.
            if(AdBuddiz.isReadyToShowAd(context)){
                AdBuddiz.showAd(context);
            }
        }

        // Update shared preferences
        MainActivity.updateTotalMessageCount(totalMessageCount);
    }
}
