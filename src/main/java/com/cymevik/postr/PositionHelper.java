package com.cymevik.postr;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * Finds the device's position from the location manager's providers.
 */
public class PositionHelper implements LocationListener {

    private final LocationManager locationManager;
    private Location position;

    public PositionHelper(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    // The newest position that an enabled provider knows, or null. Each provider is also asked for
    // updates, which keep the position current until stop().
    public Location getPosition() {
        // Only enabled providers. With none, this gives whatever position was already kept, null
        // at first.
        for (String provider : locationManager.getProviders(true)) {
            onLocationChanged(locationManager.getLastKnownLocation(provider));
            // A minimum time and distance of 0 asks for every update, until the caller calls
            // stop().
            locationManager.requestLocationUpdates(provider, 0, 0, this);
        }
        return position;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Keeps the fix with the latest time and ignores null and older fixes.
        if ((location != null) && ((position == null) || (location.getTime() > position.getTime()))) {
            position = location;
        }
    }

    public void stop() {
        locationManager.removeUpdates(this);
    }
}
