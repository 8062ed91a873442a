/*
 * Robolectric tests of what happens before any server call: the splash screen's delayed hand-off
 * to TimeclockActivity, the alert when no location provider is enabled, the permission request on
 * first start and the registration form's required-field check. Robolectric gives each test fresh
 * shared preferences, so TimeclockActivity finds no stored driver and shows the registration form
 * where it gets that far.
 */
package com.valvovel.ascar.timeclock.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import com.valvovel.ascar.timeclock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** Launch, start-up checks and the registration form's own checks for required fields. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Test
    public void splashOpensTimeclockAfterTwoSecondsUnlessBackWasPressed() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AscarSplashScreen splash = Robolectric.setupActivity(AscarSplashScreen.class);
        // At 1900 ms nothing has started yet; the next 100 ms reach the two-second delay and the
        // intent appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(TimeclockActivity.class.getName(), next.getComponent().getClassName());
        // Launching from the splash's intent with no stored driver shows the registration form.
        TimeclockActivity timeclock = Robolectric.buildActivity(TimeclockActivity.class, next).setup().get();
        assertNotNull(timeclock.findViewById(R.id.driver_code_save_button));

        AscarSplashScreen left = Robolectric.setupActivity(AscarSplashScreen.class);
        // Back finishes the splash, and the delayed start must not fire once the two seconds pass.
        left.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(left.isFinishing());
        assertNull(shadowOf(left).getNextStartedActivity());
    }

    @Test
    public void withoutProviderTheGpsAlertOffersSettingsOrClosesTheApp() {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.LOCATION_SERVICE);
        // With both providers off, the activity shows the location alert instead of going on.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        TimeclockActivity toSettings = Robolectric.setupActivity(TimeclockActivity.class);
        // The positive button opens the system's location source settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(toSettings).getNextStartedActivity().getAction());

        TimeclockActivity cancelled = Robolectric.setupActivity(TimeclockActivity.class);
        // The negative button finishes the activity before any form is inflated, so the input view
        // is absent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled.isFinishing());
        assertNull(cancelled.findViewById(R.id.driver_code_input));
    }

    @Test
    public void firstStartAsksForLocationAndShowsTheRegistrationForm() {
        // No permission was granted in this test, so the activity asks for fine location on start.
        TimeclockActivity activity = Robolectric.setupActivity(TimeclockActivity.class);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNotNull(activity.findViewById(R.id.driver_code_input));
        assertNotNull(activity.findViewById(R.id.driver_name_input));
    }

    @Test
    public void saveWithAnEmptyFieldNamesItAndKeepsTheForm() {
        TimeclockActivity activity = Robolectric.setupActivity(TimeclockActivity.class);
        ((EditText) activity.findViewById(R.id.driver_code_input)).setText("5550001");
        activity.findViewById(R.id.driver_code_save_button).performClick();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.common_label_alert_required_files), shadowOf(alert).getTitle());
        assertEquals(activity.getString(R.string.common_label_alert_empty_name_summary), shadowOf(alert).getMessage());
        // The form is kept with what was typed.
        assertEquals("5550001", ((EditText) activity.findViewById(R.id.driver_code_input)).getText().toString());
    }
}
