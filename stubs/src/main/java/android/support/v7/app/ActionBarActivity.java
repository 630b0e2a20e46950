/*
 * Stand-in for the support library's ActionBarActivity (appcompat-v7), which no registry here
 * serves: the platform's Activity, its action bar and its fragment manager, with just the calls
 * that MainActivity makes.
 */
package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;

public class ActionBarActivity extends Activity {

    public ActionBar getSupportActionBar() {
        return new ActionBar(getActionBar());
    }

    /**
     * Gives the platform's FragmentManager, whereas the support library returns its own
     * android.support.v4.app.FragmentManager.
     */
    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }
}
