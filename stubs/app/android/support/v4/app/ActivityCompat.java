/*
 * Stand-in for ActivityCompat of the Android support library, which no registry reachable here
 * serves: only the member the app calls, handed on to the platform's Activity.requestPermissions.
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    /**
     * This stub always calls Activity.requestPermissions, which only exists from API 23, unlike
     * the support library, which reports results itself below 23.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
