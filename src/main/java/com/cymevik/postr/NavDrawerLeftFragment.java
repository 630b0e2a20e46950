/*
 * Keeps the left drawer's checked list in step with the accounts table. onCreateView binds a
 * cursor adapter and publishes the instance; OAuthActivity calls refreshAccountList through it
 * after storing an account. A tap passes the row's account_id and type to the hosting activity,
 * which must implement NavigationDrawerCallbacks. setUp must run before the home button is
 * handled, since it supplies the drawer and its view.
 */
package com.cymevik.postr;

import android.app.Fragment;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/**
 * The left drawer: the stored accounts, name and network, a check on each selected one. A tap
 * toggles the account; the action bar's home button opens and closes the drawer.
 */
public class NavDrawerLeftFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Null until onCreateView runs; OAuthActivity refreshes the list through it.
     */
    public static NavDrawerLeftFragment leftNavDrawerInstance;

    public interface NavigationDrawerCallbacks {
        void onLeftNavigationDrawerItemSelected(int position, String id, String type);
    }

    private ListView accountList;
    private SimpleCursorAdapter adapter;
    private DrawerLayout drawerLayout;
    private View fragmentContainerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        accountList = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        // Multiple choice lets each selected account show its own check.
        accountList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        accountList.setOnItemClickListener(this);
        // Starts with no cursor. The label column fills text1, and the cursor adapter needs the
        // _id column that getAccounts selects.
        adapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_multiple_choice, null,
                new String[]{"label"}, new int[]{android.R.id.text1}, 0);
        accountList.setAdapter(adapter);
        leftNavDrawerInstance = this;
        setHasOptionsMenu(true);
        refreshAccountList();
        return accountList;
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        fragmentContainerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
    }

    // Reloads the accounts and checks the selected ones.
    public void refreshAccountList() {
        Cursor cursor = DatabaseHelper.getDB(getActivity()).getAccounts();
        // changeCursor also closes the previous cursor, so repeated refreshes don't leave cursors
        // open.
        adapter.changeCursor(cursor);
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            // Rows follow cursor order, so the cursor position is the list position; column 4 is
            // selected.
            accountList.setItemChecked(cursor.getPosition(), cursor.getInt(4) == 1);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItem returns the adapter's cursor moved to this row; column 1 is account_id and
        // column 3 is type.
        Cursor cursor = (Cursor) adapter.getItem(position);
        ((NavigationDrawerCallbacks) getActivity()).onLeftNavigationDrawerItemSelected(position, cursor.getString(1), cursor.getString(3));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (drawerLayout.isDrawerOpen(fragmentContainerView)) {
                drawerLayout.closeDrawer(fragmentContainerView);
            } else {
                drawerLayout.openDrawer(fragmentContainerView);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
