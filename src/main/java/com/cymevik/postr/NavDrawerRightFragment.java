/*
 * Lists the networks from the networks array resource and reports a tapped row's position to the
 * hosting activity, which must implement NavigationDrawerCallbacks. setUp must be called before
 * open or a tap, since both use the drawer and the container view that setUp stores.
 */
package com.cymevik.postr;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The right drawer: the networks an account can be added for, in the order of OAuthActivity's
 * network ids. A tap closes the drawer and hands the network on to the activity.
 */
public class NavDrawerRightFragment extends Fragment implements AdapterView.OnItemClickListener {

    public static NavDrawerRightFragment rightNavDrawerInstance;

    public interface NavigationDrawerCallbacks {
        void onRightNavigationDrawerItemSelected(int position);
    }

    private DrawerLayout drawerLayout;
    private View fragmentContainerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView networkList = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        // The row position doubles as the network id, so this array's order must match
        // OAuthActivity's arrays.
        networkList.setAdapter(ArrayAdapter.createFromResource(getActivity(), R.array.networks, android.R.layout.simple_list_item_1));
        networkList.setOnItemClickListener(this);
        rightNavDrawerInstance = this;
        return networkList;
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        fragmentContainerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
    }

    /**
     * Depends on setUp having stored drawerLayout and the container view.
     */
    public void open() {
        drawerLayout.openDrawer(fragmentContainerView);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The drawer is closed before the callback, so it is shut whatever the activity does next.
        drawerLayout.closeDrawer(fragmentContainerView);
        ((NavigationDrawerCallbacks) getActivity()).onRightNavigationDrawerItemSelected(position);
    }
}
