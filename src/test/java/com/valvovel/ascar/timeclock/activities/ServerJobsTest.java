/*
 * Robolectric tests that run TimeclockActivity against a local HTTPS HostServer, started once on
 * port 443 for the whole class: registration answers, each button's upload to the two hosts a
 * known driver has, location tracking while punched in, settings changes and a failed server
 * lookup. Preferences are written through SystemSettingsActivity's helpers to put the app in a
 * given state before launch, and the server's list of received fixes is what most assertions read.
 * Answers arrive from other threads, so await drives the main looper and polls until a condition
 * holds or ten seconds pass.
 */
package com.valvovel.ascar.timeclock.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.valvovel.ascar.timeclock.R;
import com.valvovel.ascar.timeclock.http.AsyncHttpPost;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.HostServer;

/** Against the stand-in server: registration, buttons, uploads, tracking, settings, restart. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerJobsTest.AddressPerLatitude.class)
// The JVM's own TLS talks to the stand-in: with Robolectric's Conscrypt in front, the JVM's TLS fails to start
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ServerJobsTest {
    /**
     * The tests expect the drivers file to list this number with two hosts, since each upload is
     * checked at both.
     */
    private static final String DRIVER = "5550001";
    /**
     * Static so the class-level start and stop can reach it; every test in the class shares this
     * one server and its fix list.
     */
    private static HostServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Its Robolectric shadow lets tests inject fixes and read the update requests the app made.
     */
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    @BeforeClass
    public static void startServer() throws Exception {
        server = new HostServer(Paths.get("stubs/drivers.txt"));
        server.start(443);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // Without clearing, the shared list would carry fixes across tests and break the counts
        // and indexes that pressAndCheck and awaitFixes use.
        server.fixes().clear();
        // Granting fine location lets the activity go on without a permission request, which
        // StartUpTest covers on its own.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void registrationKeepsTheFormForAnUnknownNumberAndOpensTheMainScreenForAKnownOne() {
        TimeclockActivity activity = Robolectric.setupActivity(TimeclockActivity.class);
        // A number the server does not list gets an UNKNOWN answer, so the invalid alert shows and
        // the form stays.
        register(activity, "5559999");
        await(() -> alertShown(activity.getString(R.string.common_label_alert_invalid_summary)));
        assertNotNull(activity.findViewById(R.id.driver_code_save_button));

        register(activity, DRIVER);
        // The history view exists only on the main screen, so its appearance marks a successful
        // registration.
        await(() -> activity.findViewById(R.id.textViewHistory) != null);
        // The history lists the hosts from the auth answer, in the order the server sent them.
        assertTrue(history(activity).contains("- localhost\n - timeclock-auth.example"));
        assertEquals(DRIVER, SystemSettingsActivity.getStringSetting("phone_number_settings", app));
        assertEquals("Ann", SystemSettingsActivity.getStringSetting("driver_name_settings", app));
    }

    @Test
    public void eachButtonPostsItsInstructionToBothHostsAndSetsTheButtons() {
        TimeclockActivity activity = startRegistered(false, false);
        // A fix has to exist before the first press, as a press without a location changes
        // nothing.
        shadowOf(locationManager).simulateLocation(location(-33.5, -70.25));

        // The flags after the instruction are the enabled states of refresh, punch in, punch out,
        // start break and end break, in assertButtons order: after punching in, only punch in and
        // end break are off.
        pressAndCheck(activity, R.id.buttonPunchIn, "1", true, false, true, true, false);
        assertTrue(SystemSettingsActivity.getBooleanSetting("logged_in", app));
        Map<String, String> fix = server.fixes().get(0);
        // A latitude of -33.5 is sent as a hemisphere letter plus its absolute value, "S 33.5"; a
        // longitude of -70.25 gives "W 70.25".
        assertEquals("S 33.5", fix.get("latitude"));
        assertEquals("W 70.25", fix.get("longitude"));
        assertEquals("Ann", fix.get("driver_name"));
        // The address comes from AddressPerLatitude, so it begins with the latitude as Java prints
        // the double.
        assertTrue(fix.get("literaladdress").startsWith("-33.5 Plaza Street"));

        // Refresh sends instruction 0 and leaves the buttons as punching in set them.
        pressAndCheck(activity, R.id.buttonRefresh, "0", true, false, true, true, false);
        // On a break only punch out and end break stay on.
        pressAndCheck(activity, R.id.buttonStartBreak, "3", false, false, true, false, true);
        assertTrue(SystemSettingsActivity.getBooleanSetting("in_break", app));
        pressAndCheck(activity, R.id.buttonEndBreak, "4", true, false, true, true, false);
        assertFalse(SystemSettingsActivity.getBooleanSetting("in_break", app));
        // Punching out leaves only punch in enabled.
        pressAndCheck(activity, R.id.buttonPunchOut, "2", false, true, false, false, false);
        assertFalse(SystemSettingsActivity.getBooleanSetting("logged_in", app));
        // Upload result: each OK answer is logged, 5 buttons at 2 hosts
        await(() -> history(activity).split("Location uploaded to: ").length == 11);
    }

    @Test
    public void punchInWithoutALocationOrWithoutNetworkChangesNothing() {
        // No location has been simulated, so the press must leave the state unchanged.
        TimeclockActivity activity = startRegistered(false, false);
        activity.findViewById(R.id.buttonPunchIn).performClick();
        assertTrue(activity.findViewById(R.id.buttonPunchIn).isEnabled());
        assertFalse(SystemSettingsActivity.getBooleanSetting("logged_in", app));

        shadowOf(locationManager).simulateLocation(location(10, 20));
        // Marking the mobile network disconnected is what makes the app report no connection here,
        // even with a location present.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        activity.findViewById(R.id.buttonPunchIn).performClick();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.no_internet)));
        assertTrue(activity.findViewById(R.id.buttonPunchIn).isEnabled());
        assertFalse(SystemSettingsActivity.getBooleanSetting("logged_in", app));
        // Neither failed press reached the server.
        assertTrue(server.fixes().isEmpty());
    }

    @Test
    public void uploadRefusedByTheHostShowsTheServerToast() {
        TimeclockActivity activity = Robolectric.setupActivity(TimeclockActivity.class);
        // The number is one the server does not list, so the fix path answers 403, which the app
        // shows as the server-not-found toast.
        AsyncHttpPost post = new AsyncHttpPost(activity, "localhost", "/wap2gps/addgpsfix.php", "2026-12-12 08:00:00");
        post.addParam("phonenumber", "5559999");
        post.execute();
        await(() -> ShadowToast.showedToast(activity.getString(R.string.server_not_found)));
    }

    @Test
    public void whilePunchedInEachLocationIsLoggedAndPostedButNotOnABreak() {
        // Logged in but not on a break, so the activity subscribes to location updates at launch.
        TimeclockActivity activity = startRegistered(true, false);
        // With no time or distance set, an update comes every 60 s however far the driver went
        LocationRequest request = shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).get(0);
        assertEquals(60000, request.getIntervalMillis());
        assertEquals(0F, request.getMinUpdateDistanceMeters(), 0F);
        shadowOf(locationManager).simulateLocation(location(10, 20));
        // Idling delivers the simulated fix to the listener on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(history(activity).contains("Location changed \n Lon: 20.0\n Lat: 10.0\n 10.0 Plaza Street"));
        // While punched in, each fix is posted to both hosts with instruction 0.
        awaitFixes(2, "0");

        pressAndCheck(activity, R.id.buttonStartBreak, "3", false, false, true, false, true);
        shadowOf(locationManager).simulateLocation(location(11, 21));
        shadowOf(Looper.getMainLooper()).idle();
        // One occurrence splits into 2 parts, so the fix taken on the break added no history line.
        assertEquals(2, history(activity).split("Location changed").length);
    }

    @Test
    public void settingsScreenVerifiesANewNumberAndRestartsUpdatesOnANewTime() {
        TimeclockActivity activity = startRegistered(true, false);
        activity.findViewById(R.id.buttonSettings).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SystemSettingsActivity.class.getName(), next.getComponent().getClassName());
        // Building the activity from the started intent inflates the preference screen so its keys
        // can be looked up.
        SystemSettingsActivity settings = Robolectric.buildActivity(SystemSettingsActivity.class, next).setup().get();
        for (String key : new String[] {"phone_number_settings", "driver_name_settings", "time_setting", "distance_setting"}) {
            assertNotNull(key, settings.findPreference(key));
        }

        // Writing the preference directly fires TimeclockActivity's change listener, which
        // subscribes again with the new interval; the new request replaces the old one for the
        // same listener, so index 0 shows it.
        SystemSettingsActivity.setStringSetting("time_setting", "5000", app);
        assertEquals(5000, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());

        SystemSettingsActivity.setStringSetting("phone_number_settings", "5559999", app);
        // The new number is checked with the server; once the check is done and the progress
        // dialog is gone, the stored number is the old one again.
        await(() -> alertShown(activity.getString(R.string.common_label_alert_invalid_summary)) && !progressShowing());
        assertEquals(DRIVER, SystemSettingsActivity.getStringSetting("phone_number_settings", app));
    }

    @Test
    public void failedHostLookupShowsTheServerToastAndTheForm() throws Exception {
        // With the server down the launch-time lookup fails; start builds a new HttpsServer, so
        // finally can start this HostServer again for the tests that follow.
        server.stop();
        try {
            SystemSettingsActivity.setStringSetting("phone_number_settings", DRIVER, app);
            SystemSettingsActivity.setStringSetting("driver_name_settings", "Ann", app);
            TimeclockActivity activity = Robolectric.setupActivity(TimeclockActivity.class);
            await(() -> ShadowToast.showedToast(activity.getString(R.string.server_not_found)));
            assertNotNull(activity.findViewById(R.id.driver_code_save_button));
            assertFalse(progressShowing());
        } finally {
            server.start(443);
        }
    }

    @Test
    public void storedDriverGoesStraightToTheMainScreenWithTheStoredButtons() {
        // Logged in and on a break: the stored flags alone set the buttons, without a server call.
        TimeclockActivity activity = startRegistered(true, true);
        assertButtons(activity, false, false, true, false, true);
        // On a break no location updates are requested, though the driver is logged in.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    /** The geocoder finds "<latitude> Plaza Street" everywhere. */
    @Implements(Geocoder.class)
    public static class AddressPerLatitude {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            // E.g. latitude 10.0 gives "10.0 Plaza Street".
            address.setAddressLine(0, latitude + " Plaza Street");
            return Arrays.asList(address);
        }
    }

    private void register(TimeclockActivity activity, String phoneNumber) {
        ((EditText) activity.findViewById(R.id.driver_code_input)).setText(phoneNumber);
        ((EditText) activity.findViewById(R.id.driver_name_input)).setText("Ann");
        activity.findViewById(R.id.driver_code_save_button).performClick();
    }

    private TimeclockActivity startRegistered(boolean loggedIn, boolean inBreak) {
        SystemSettingsActivity.setStringSetting("phone_number_settings", DRIVER, app);
        SystemSettingsActivity.setStringSetting("driver_name_settings", "Ann", app);
        SystemSettingsActivity.setBooleanSetting("logged_in", loggedIn, app);
        SystemSettingsActivity.setBooleanSetting("in_break", inBreak, app);
        TimeclockActivity activity = Robolectric.setupActivity(TimeclockActivity.class);
        await(() -> activity.findViewById(R.id.textViewHistory) != null);
        return activity;
    }

    // Presses a button, waits for its fix at both hosts, then checks the buttons it leaves enabled
    private void pressAndCheck(TimeclockActivity activity, int button, String instruction, boolean... enabled) {
        // Taken before the click so the wait is relative to this press.
        int before = server.fixes().size();
        activity.findViewById(button).performClick();
        // One press sends one fix to each of the two hosts, so the list grows by two.
        awaitFixes(before + 2, instruction);
        assertButtons(activity, enabled);
    }

    private void awaitFixes(int count, String instruction) {
        await(() -> server.fixes().size() == count);
        // The press's fixes are the last two; which host answered first is not fixed, so the hosts
        // are compared as a set.
        Map<String, String> first = server.fixes().get(count - 2);
        Map<String, String> second = server.fixes().get(count - 1);
        assertEquals(instruction, first.get("instruction"));
        assertEquals(instruction, second.get("instruction"));
        assertEquals(DRIVER, first.get("phonenumber"));
        assertEquals(new HashSet<>(Arrays.asList("localhost", "timeclock-auth.example")),
                new HashSet<>(Arrays.asList(first.get("Host"), second.get("Host"))));
    }

    private static void assertButtons(TimeclockActivity activity, boolean... enabled) {
        int[] buttons = {R.id.buttonRefresh, R.id.buttonPunchIn, R.id.buttonPunchOut, R.id.buttonStartBreak, R.id.buttonEndBreak};
        for (int i = 0; i < buttons.length; i++) {
            // The button's resource name is the failure message, so a wrong state names the
            // button.
            assertEquals(activity.getResources().getResourceEntryName(buttons[i]), enabled[i],
                    activity.findViewById(buttons[i]).isEnabled());
        }
    }

    private static String history(TimeclockActivity activity) {
        return ((TextView) activity.findViewById(R.id.textViewHistory)).getText().toString();
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    private static boolean alertShown(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // String.valueOf copes with a CharSequence message and with a dialog that has none.
            if (dialog instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return true;
            }
        }
        return false;
    }

    private static boolean progressShowing() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dismissed dialogs stay in the shown list, so isShowing tells whether one is still
            // up.
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    // Runs the main looper until the condition holds: answers come back from other threads
    private static void await(BooleanSupplier condition) {
        // Ten seconds bound the wait so a missing answer fails the test instead of hanging it.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Runs work posted to the main thread, such as results that background requests hand
            // back.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The pause lets the server and request threads move on between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
