/*
 * Base click handler for the time-clock buttons. It reads the current location from the activity,
 * logs the message with the coordinates and address text, and posts the location with the
 * instruction. Only then does it look up the five buttons and call changeButtonsBehavior, which
 * subclasses override to set settings and button states. If any step throws, onClick returns
 * before the lookup, so neither buttons nor settings change.
 */
package com.valvovel.ascar.timeclock.listeners.buttonsListeners;

import android.location.Location;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.valvovel.ascar.timeclock.R;
import com.valvovel.ascar.timeclock.activities.TimeclockActivity;

public class UploadLocationListener implements View.OnClickListener {

    private String message;
    private String instruction;
    /**
     * Non-final static aliases passed to setEnabled; they are shared by all instances.
     */
    protected static boolean ENABLE = true;
    protected static boolean DISABLE = false;
    protected TimeclockActivity myContext;
    /**
     * These stay null until an onClick gets past the upload, and they are looked up again on each
     * successful click.
     */
    protected Button btnRefresh;
    protected Button btnPunchIn;
    protected Button btnPunchOut;
    protected Button btnEndBreak;
    protected Button btnStartBreak;

    public UploadLocationListener(TimeclockActivity aContext, String message, String instruction) {
        myContext = aContext;
        this.message = message;
        this.instruction = instruction;
    }


    @Override
    public void onClick(View v) {
        try {
            // A null location makes getLatitude throw, which the generic catch below swallows.
            Location lastLocation = myContext.getCurrentLocation();
            myContext.setLastLocation(lastLocation);
            double latitude = lastLocation.getLatitude();
            double longitude = lastLocation.getLongitude();
            myContext.writeLog(message + " <br /> Lon: " + Double.toString(longitude) + "<br /> Lat: "
                    + Double.toString(latitude) + "<br /> " + myContext.getLiteralAddress());
            myContext.postLocationToHosts(lastLocation, instruction);
        } catch (SecurityException pe) {
            Log.e("PERMISSION_EXCEPTION", "PERMISSION_NOT_GRANTED");
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }

        btnRefresh = myContext.findViewById(R.id.buttonRefresh);
        btnPunchIn = myContext.findViewById(R.id.buttonPunchIn);
        btnPunchOut = myContext.findViewById(R.id.buttonPunchOut);
        btnEndBreak = myContext.findViewById(R.id.buttonEndBreak);
        btnStartBreak = myContext.findViewById(R.id.buttonStartBreak);
        changeButtonsBehavior();
    }

    /**
     * No-op by default, so this base class on its own only uploads.
     */
    public void changeButtonsBehavior () {}
}
