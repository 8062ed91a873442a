/*
 * Ends a break once the base click handler has logged and posted the location. It restarts
 * location updates, clears the in_break setting, enables Refresh, Punch Out and Start Break, and
 * disables Punch In and End Break.
 */
package com.valvovel.ascar.timeclock.listeners.buttonsListeners;

import com.valvovel.ascar.timeclock.activities.SystemSettingsActivity;
import com.valvovel.ascar.timeclock.activities.TimeclockActivity;

public class EndBreakLocationListener extends UploadLocationListener {

    public EndBreakLocationListener(TimeclockActivity aContext, String message, String instruction) {
        super(aContext, message, instruction);
    }

    @Override
    public void changeButtonsBehavior () {
        myContext.startLocationManager();
        SystemSettingsActivity.setBooleanSetting("in_break", false, myContext);
        btnPunchIn.setEnabled(DISABLE);
        btnRefresh.setEnabled(ENABLE);
        btnPunchOut.setEnabled(ENABLE);
        btnEndBreak.setEnabled(DISABLE);
        btnStartBreak.setEnabled(ENABLE);
    }
}
