/*
 * Punch-in step that runs after the base class has already logged and posted the location. With
 * network it starts location updates, sets logged_in, and enables Refresh, Punch Out and Start
 * Break.
 */
package com.valvovel.ascar.timeclock.listeners.buttonsListeners;

import android.util.Log;
import android.widget.Toast;

import com.valvovel.ascar.timeclock.R;
import com.valvovel.ascar.timeclock.activities.SystemSettingsActivity;
import com.valvovel.ascar.timeclock.activities.TimeclockActivity;

public class PunchInLocationListener extends UploadLocationListener {

    public PunchInLocationListener(TimeclockActivity aContext, String message, String instruction) {
        super(aContext, message, instruction);
    }

    @Override
    public void changeButtonsBehavior () {
        // Without network only a toast is shown; the settings and buttons stay as they were,
        // although the location post was already attempted before this check.
        if (!myContext.isNetworkAvailable()) {
            //Internet not available.
            Log.e("PGISAL", "onstartcs " + myContext.isNetworkAvailable());
            Toast.makeText(myContext, R.string.no_internet, Toast.LENGTH_LONG).show();
        }
        else {
            myContext.startLocationManager();
            SystemSettingsActivity.setBooleanSetting("logged_in", true, myContext);
            btnPunchIn.setEnabled(DISABLE);
            btnRefresh.setEnabled(ENABLE);
            btnPunchOut.setEnabled(ENABLE);
            btnEndBreak.setEnabled(DISABLE);
            btnStartBreak.setEnabled(ENABLE);
        }
    }
}
