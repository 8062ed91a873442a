/*
 * Starts a break after the location post: it stops location updates, sets in_break, and leaves
 * only Punch Out and End Break enabled.
 */
package com.valvovel.ascar.timeclock.listeners.buttonsListeners;

import com.valvovel.ascar.timeclock.activities.SystemSettingsActivity;
import com.valvovel.ascar.timeclock.activities.TimeclockActivity;

public class StartBreakLocationListener extends UploadLocationListener {

    public StartBreakLocationListener(TimeclockActivity aContext, String message, String instruction) {
        super(aContext, message, instruction);
    }

    @Override
    public void changeButtonsBehavior () {
        myContext.stopLocationManager();
        SystemSettingsActivity.setBooleanSetting("in_break", true, myContext);
        btnPunchIn.setEnabled(DISABLE);
        btnRefresh.setEnabled(DISABLE);
        btnPunchOut.setEnabled(ENABLE);
        btnEndBreak.setEnabled(ENABLE);
        btnStartBreak.setEnabled(DISABLE);
    }
}
