/*
 * Handles platform location updates. For each new location it stores the location in the activity,
 * appends a log entry with the longitude, latitude and the activity's address text, and posts the
 * location to the hosts with instruction "0". The provider and status callbacks do nothing.
 */
package com.valvovel.ascar.timeclock.listeners;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

import com.valvovel.ascar.timeclock.activities.TimeclockActivity;

public class TimeClockLocationListener implements LocationListener {
    private String name;
    private TimeclockActivity myContext;

    public TimeClockLocationListener(TimeclockActivity context) {
        myContext = context;
        name = "LocationListener";
    }

    @Override
    public void onLocationChanged(Location location) {
        // The location is stored before getLiteralAddress and postLocationToHosts are called
        // within the same update.
        myContext.setLastLocation(location);
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        String locationString = "Location changed <br /> Lon: " + Double.toString(longitude) + "<br /> Lat: "
                + Double.toString(latitude) + "<br /> " + myContext.getLiteralAddress();
        myContext.writeLog(locationString);
        myContext.postLocationToHosts(location, "0");
        Log.e("Hache", name);
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }


    /**
     * The name appears only in the debug log line written on each update.
     */
    public void setName(String name) {
        this.name = name;
    }
}
