/*
 * Wraps the system LocationManager for one TimeclockActivity: updates go to a listener built from
 * that activity, setConfiguration stores the interval and minimum distance, and
 * startLocationManager reads them when it subscribes, so it must run after setConfiguration.
 * Subscribing and reading the last fix both prefer the GPS provider and fall back to the network
 * provider. The location calls throw SecurityException when the app lacks location permission.
 */
package com.valvovel.ascar.timeclock.services;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.valvovel.ascar.timeclock.activities.TimeclockActivity;
import com.valvovel.ascar.timeclock.listeners.TimeClockLocationListener;

/**
 * Location source of TimeclockActivity: the GPS provider, else the network provider.
 */
public class GpsLocationProvider {
    private LocationManager locationManager;
    private TimeClockLocationListener locationListener;
    /**
     * Interval in milliseconds and minimum distance in meters; both stay 0 until setConfiguration
     * is called.
     */
    private long time;
    private float distance;

    public GpsLocationProvider(TimeclockActivity context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationListener = new TimeClockLocationListener(context);
    }

    public boolean canGetLocation() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Both arguments are unboxed on assignment, so a null one throws NullPointerException.
     */
    public void setConfiguration(Integer time, Float distance) {
        this.time = time;
        this.distance = distance;
    }

    // Updates every time ms / distance m; a new request for the same listener replaces the old one
    public void startLocationManager() throws SecurityException {
        // With neither provider enabled this still picks the network provider; canGetLocation is
        // what reports that case.
        String provider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        locationManager.requestLocationUpdates(provider, time, distance, locationListener);
    }

    public void stopLocationManager() throws SecurityException {
        locationManager.removeUpdates(locationListener);
    }

    public Location getLocation() throws SecurityException {
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // The network provider's last fix is used only when GPS has none; the result is null when
        // neither has one.
        return location != null ? location : locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }
}
