/*
 * Punch-out step that runs after the base class has posted the location.
 */
package com.valvovel.ascar.timeclock.listeners.buttonsListeners;

import com.valvovel.ascar.timeclock.activities.SystemSettingsActivity;
import com.valvovel.ascar.timeclock.activities.TimeclockActivity;

public class PunchOutLocationListener extends UploadLocationListener {

    public PunchOutLocationListener(TimeclockActivity aContext, String message, String instruction) {
        super(aContext, message, instruction);
    }

    @Override
    public void changeButtonsBehavior () {
        // Location updates and the logged_in and in_break settings change only while logged in.
        // The buttons below are reset in every case, leaving only Punch In enabled.
        if (myContext.isLoggedIn()) {
            myContext.stopLocationManager();
            SystemSettingsActivity.setBooleanSetting("logged_in", false, myContext);
            SystemSettingsActivity.setBooleanSetting("in_break", false, myContext);
        }

        btnPunchIn.setEnabled(ENABLE);
        btnRefresh.setEnabled(DISABLE);
        btnPunchOut.setEnabled(DISABLE);
        btnEndBreak.setEnabled(DISABLE);
        btnStartBreak.setEnabled(DISABLE);
    }
}
