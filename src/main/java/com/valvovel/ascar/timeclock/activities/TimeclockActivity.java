/*
 * Drives a driver time clock: it collects a phone number and driver name, confirms the number with
 * an authentication server, and then shows buttons that send GPS fixes to every host the server
 * listed. onCreate reads stored settings and calls chooseCurrentScreen, which posts the number and
 * parses the tagged reply with fillHostListFromResponse into hostsList. It stays on the entry
 * screen until a reply yields at least one host, then saves the settings, registers a settings
 * listener and shows mainMenu. The listeners wired in mainMenu call back into postLocationToHosts,
 * which posts one request per host, and into writeLog, which appends to the private log.dat file
 * that the history view shows. The loggedIn and inBreak flags decide which buttons are enabled and
 * whether location updates run.
 */
package com.valvovel.ascar.timeclock.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.valvovel.ascar.timeclock.R;
import com.valvovel.ascar.timeclock.http.AsyncHttpPost;
import com.valvovel.ascar.timeclock.listeners.buttonsListeners.EndBreakLocationListener;
import com.valvovel.ascar.timeclock.listeners.buttonsListeners.PunchInLocationListener;
import com.valvovel.ascar.timeclock.listeners.buttonsListeners.PunchOutLocationListener;
import com.valvovel.ascar.timeclock.listeners.buttonsListeners.StartBreakLocationListener;
import com.valvovel.ascar.timeclock.listeners.buttonsListeners.UploadLocationListener;
import com.valvovel.ascar.timeclock.services.GpsLocationProvider;
import com.valvovel.ascar.timeclock.services.NetworkManager;
import com.valvovel.ascar.timeclock.utils.CommonUtils;
import com.valvovel.ascar.timeclock.utils.Screen;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Wap2GPS
 *
 * Main Activity of Wap2GPS that displays all UI
 *
 */
public class TimeclockActivity extends Activity {

    /**
     * Authentication endpoint that both verifyPhoneNumber and chooseCurrentScreen post the
     * phonenumber parameter to; the reply must carry response, servers and numbered server tags
     * for the parsing code to work.
     */
    private static final String ASCAR_HOST = "https://timeclock-auth.example/wap2gpsauth/index.php";
    private static final String TAG = "Wap2 GPS";

    /**
     * Copy of driverCode taken just before each settings re-read, so a rejected or failed phone
     * verification can put the old number back in the field and in the stored setting.
     */
    private String lastDriverCode;
    /**
     * Phone number sent as phonenumber to the auth server and to each host; readSettings turns a
     * missing value into an empty string.
     */
    private String driverCode;
    private String driverName;
    /**
     * Hosts from the latest successful auth reply; each reply replaces the list rather than adding
     * to it, and an empty list counts as having no connection.
     */
    private List<String> hostsList;

    /**
     * Holds "FAIL" after a failed auth reply, then "Hosts to Update" plus the host list, and after
     * a post the coordinates and address of the fix.
     */
    private String screenTextUpdate = "";
    /**
     * Which layout is showing; onBackPressed acts only when it is SET_DRIVER_CODE.
     */
    private Screen currentScreen;

    private GpsLocationProvider gpsService;

    private SharedPreferences.OnSharedPreferenceChangeListener settingsChangeListener;

    /**
     * Fix that postLocation and getLiteralAddress read; uploadLocation sets it first, and
     * postLocation needs it to be non-null because it reads the coordinates without a check.
     */
    private Location lastLocation;

    /**
     * Interval and distance given to gpsService.setConfiguration; readSettings sets distance to 0
     * and time to a string resource value when the settings are empty.
     */
    private Integer time;
    private Float distance;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initialize must run before the GPS check, because it creates the gpsService that
        // canGetLocation is called on.
        super.onCreate(savedInstanceState);
        initialize();

        // Runtime permission requests exist only from API 23 on; the request returns at once, so
        // the GPS check below runs before the user answers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION))
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        }

        // don't start listeners if no provider is enabled
        if (!gpsService.canGetLocation()) {
            // Both buttons of this alert finish the activity, so without GPS the app never reaches
            // the entry or main screen in this run.
            createGpsDisabledAlert();
        } else {
            readSettings();
            chooseCurrentScreen();
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back does nothing on the main screen; on the entry screen the
        // whole start sequence runs again, which empties the log and reloads the stored settings.
        if (Screen.SET_DRIVER_CODE.equals(currentScreen)){
            onCreate(null);
        }
    }

    /**
     * Pushes the current time and distance before starting, so each start uses the latest
     * settings.
     */
    public void startLocationManager() throws SecurityException {
        //  FOR DEBUG******************************************************
        Log.e("PGISAL","startLocationManager");
        gpsService.setConfiguration(time, distance);
        gpsService.startLocationManager();
    }

    public void stopLocationManager() throws SecurityException{
        gpsService.stopLocationManager();
    }

    private void initialize() {
        // Fullscreen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Starts empty, so haveConnectionToHosts is false until a server reply lists hosts.
        hostsList = new ArrayList<String>();

        // The log is emptied each time the activity is set up, so the history shows only this
        // session.
        buildLog();

        loggedIn = false;

        // The provider is created here once per set-up; every GPS call in this class goes through
        // it.
        gpsService = new GpsLocationProvider(this);
    }

    private void initSettingsChangeListener(){
        // Removing the earlier listener first means repeated calls replace it instead of stacking
        // listeners; the field also keeps a strong reference, since SharedPreferences holds its
        // listeners only weakly.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(settingsChangeListener);
        settingsChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                // Changes to this key are ignored completely: no re-read, no server call, no GPS
                // restart.
                if ("advance_settings".equals(key)){
                    return;
                }

                // Taken before readSettings overwrites driverCode, so the verification callbacks
                // can restore the previous number.
                lastDriverCode = driverCode;
                readSettings();
                // The driver name changed, does not need to contact the server
                if ("driver_name_settings".equals(key))
                    return;
                // A changed phone number has to be verified against the server
                if ("phone_number_settings".equals(key)) {
                    verifyPhoneNumber();
                } else {
                    // Any other key, such as the time or distance setting, restarts location
                    // updates with the re-read values.
                    updateLocationManager();
                }
            }
        };
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(settingsChangeListener);

    }

    /**
     * Posts the newly stored number; an OK reply rebuilds hostsList and logs it, and any other
     * reply or a failed request shows an alert and restores lastDriverCode.
     */
    private void verifyPhoneNumber() {
        Log.e("PGISAL","ARRANCA");
        final ProgressDialog progressDialog = CommonUtils.progressDialog(TimeclockActivity.this, getString(R.string.common_label_connecting_title), getString(R.string.common_label_connecting_summary));
        progressDialog.show();
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams("phonenumber", driverCode);

        client.post(ASCAR_HOST, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                Log.e("PGISAL","onstart");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                progressDialog.dismiss();
                String responseData = CommonUtils.bytesToString(response).trim();
                // Takes the text between the response tags; 10 is the length of the opening tag,
                // so "<response>OK</response>" yields "OK".
                if (responseData.substring(responseData.indexOf("<response>") + 10, responseData.indexOf("</response>")).equals("OK")) {
                    hostsList = new ArrayList<String>();
                    fillHostListFromResponse(responseData);
                    // The log is emptied before the new host list is written, so the history shows
                    // only the hosts now in use.
                    buildLog();
                    logHostList();
                } else {
                    CommonUtils.showAlertDialog(TimeclockActivity.this, getString(R.string.common_label_alert_invalid_title), getString(R.string.common_label_alert_invalid_summary));
                    // The field and the stored setting are both put back, so the settings screen
                    // and later posts use the last accepted number.
                    driverCode = lastDriverCode;
                    SystemSettingsActivity.setStringSetting("phone_number_settings", driverCode, TimeclockActivity.this);
                }
                Log.e("PGISAL","onsuccess");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                progressDialog.dismiss();
                CommonUtils.showAlertDialog(TimeclockActivity.this, getString(R.string.common_label_alert_invalid_title), getString(R.string.common_label_alert_invalid_summary));
                driverCode = lastDriverCode;
                SystemSettingsActivity.setStringSetting("phone_number_settings", driverCode, TimeclockActivity.this);
                Log.e("PGISAL","onfailure");
            }

            @Override
            public void onRetry(int retryNo) {
                Log.e("PGISAL","onretry");
            }
        });
    }

    private void updateLocationManager() throws SecurityException {
        // Restarts only while logged in and not on a break; the stop comes before setConfiguration
        // so the new time and distance apply when updates start again.
        if (!isInBreak() & isLoggedIn()) {

            gpsService.stopLocationManager();
            gpsService.setConfiguration(time, distance);
            gpsService.startLocationManager();
        }
    }

    private void readSettings() {
        String driverCodeT = SystemSettingsActivity.getStringSetting("phone_number_settings", this);
        String distanceT = SystemSettingsActivity.getStringSetting("distance_setting", this);
        String timeT = SystemSettingsActivity.getStringSetting("time_setting", this);
        String nameT = SystemSettingsActivity.getStringSetting("driver_name_settings", this);
        // The logged-in and break flags are restored from storage, so the button states survive a
        // restart of the activity.
        loggedIn = SystemSettingsActivity.getBooleanSetting("logged_in", this);
        inBreak = SystemSettingsActivity.getBooleanSetting("in_break", this);

        driverCode = CommonUtils.nullOrEmpty(driverCodeT) ? "" : driverCodeT;
        driverName = CommonUtils.nullOrEmpty(nameT) ? "" : nameT;
        // Stored distance and time must be numeric strings, as Float.valueOf and Integer.valueOf
        // throw NumberFormatException otherwise.
        distance = CommonUtils.nullOrEmpty(distanceT) ? Float.valueOf(0F) : Float.valueOf(distanceT);
        time = CommonUtils.nullOrEmpty(timeT) ? Integer.valueOf(getString(R.string.time_settings_value_01)) : Integer.valueOf(timeT);

        Log.e(TAG, "'" + driverCode + "'");
        Log.e(TAG, "'" + distance + "'");
        Log.e(TAG, "'" + time + "'");
        Log.e(TAG, "'" + loggedIn + "'");
        Log.e(TAG, "'" + inBreak + "'");

    }

    private void chooseCurrentScreen() {
        // Both the number and the name are required; if either is empty the entry screen is shown
        // and no request is made.
        if (CommonUtils.nullOrEmpty(driverCode) || CommonUtils.nullOrEmpty(driverName)) {
            setDriverCodeScreen();
        } else {
            //  FOR DEBUG******************************************************
            Log.e("PGISAL","sarasen");
            final ProgressDialog progressDialog = CommonUtils.progressDialog(TimeclockActivity.this, getString(R.string.common_label_connecting_title), getString(R.string.common_label_connecting_summary));
            progressDialog.show();

            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams("phonenumber", driverCode);

            client.post(ASCAR_HOST, params, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    // Without a network the dialog is closed and the entry screen shown at once;
                    // this check runs in onStart, after the request has been started.
                    if (!isNetworkAvailable()) {
                        //  FOR DEBUG******************************************************
                        Log.e("PGISAL", "onstartcs " + isNetworkAvailable());
                        Toast.makeText(getApplicationContext(), R.string.no_internet, Toast.LENGTH_LONG).show();
                        progressDialog.dismiss();
                        setDriverCodeScreen();
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    // Cleared before parsing so repeated checks do not collect duplicate hosts.
                    hostsList = new ArrayList<String>();
                    String responseData = CommonUtils.bytesToString(response).trim();
                    if (responseData.substring(responseData.indexOf("<response>") + 10, responseData.indexOf("</response>")).equals("OK")) {
                        fillHostListFromResponse(responseData);
                    } else {
                        screenTextUpdate = "FAIL";
                    }
                    // After a failure the text becomes "Hosts to Update" plus each host after a
                    // line break; with hosts a and b that is "Hosts to Update<br /> a<br /> b",
                    // and with no hosts just "Hosts to Update".
                    if ("FAIL".equals(screenTextUpdate)) {
                        screenTextUpdate = "Hosts to Update";
                        for (String hostIp : hostsList) {
                            screenTextUpdate = screenTextUpdate + "<br /> " + hostIp;
                        }
                    }

                    progressDialog.dismiss();
                    // An empty list, from a non-OK reply or a reply with zero servers, is treated
                    // as a rejected login and sends the user back to the entry screen.
                    if (!haveConnectionToHosts()) {
                        CommonUtils.showAlertDialog(TimeclockActivity.this, getString(R.string.common_label_alert_invalid_title), getString(R.string.common_label_alert_invalid_summary));
                        setDriverCodeScreen();
                    } else {
                        logHostList();
                        // The typed number and name are stored only after the server has accepted
                        // them, and the settings listener is registered only after that.
                        SystemSettingsActivity.setStringSetting("phone_number_settings", driverCode, TimeclockActivity.this);
                        SystemSettingsActivity.setStringSetting("driver_name_settings", driverName, TimeclockActivity.this);
                        initSettingsChangeListener();
                        mainMenu();
                    }
                    //  FOR DEBUG******************************************************
                    Log.e("PGISAL", "onsuccesscs");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    screenTextUpdate = "FAIL";
                    progressDialog.dismiss();
                    // A failed request, for example a server error or no response, sends the user
                    // back to the entry screen with the typed values kept.
                    Toast.makeText(getApplicationContext(), R.string.server_not_found, Toast.LENGTH_LONG).show();
                    setDriverCodeScreen();
                    //  FOR DEBUG******************************************************
                    Log.e("PGISAL", "onfailurecs");
                }

                @Override
                public void onRetry(int retryNo) {
                    //  FOR DEBUG******************************************************
                    Log.e("PGISAL", "onretrycs");
                }
            });
        }
    }

    private void setDriverCodeScreen() {
        currentScreen = Screen.SET_DRIVER_CODE;
        // Showing this layout replaces the main screen, so the history view and buttons are gone
        // until mainMenu runs again.
        setContentView(R.layout.set_driver_code);
        final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        final EditText driverCodeField = findViewById(R.id.driver_code_input);
        final EditText nameField = findViewById(R.id.driver_name_input);

        findViewById(R.id.driver_code_save_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                inputMethodManager.hideSoftInputFromWindow(driverCodeField.getWindowToken(), 0);
                driverCode = driverCodeField.getText().toString();
                driverName = nameField.getText().toString();
                String alertSummary = "";
                // Builds one message that names every empty field; for example, both fields empty
                // gives the number line, a newline, then the name line.
                if (CommonUtils.nullOrEmpty(driverCode)) {
                    alertSummary += getString(R.string.common_label_alert_empty_summary) + "\n";
                }
                if (CommonUtils.nullOrEmpty(driverName)) {
                    alertSummary += getString(R.string.common_label_alert_empty_name_summary);
                }
                if (!CommonUtils.nullOrEmpty(alertSummary)) {
                    CommonUtils.showAlertDialog(TimeclockActivity.this, getString(R.string.common_label_alert_required_files), alertSummary);
                }
                // Runs whether or not the alert was shown; with a field still empty it just shows
                // this screen again, and with both filled it starts the server check.
                chooseCurrentScreen();
            }
        });

        // Fields are filled with the current values so a rejected entry can be corrected rather
        // than typed again.
        nameField.setText(driverName);
        driverCodeField.setText(driverCode);
        driverCodeField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
                // Consumes Enter key-down on the number field, so Enter does nothing there.
                if ((event.getAction() == android.view.KeyEvent.ACTION_DOWN) && (keyCode == android.view.KeyEvent.KEYCODE_ENTER)) {
                    return true;
                }
                return false;
            }
        });
    }


    private void mainMenu() {
        currentScreen = Screen.MAIN;
        setContentView(R.layout.main);

        Button btnRefresh = findViewById(R.id.buttonRefresh);
        Button btnPunchIn = findViewById(R.id.buttonPunchIn);
        Button btnPunchOut = findViewById(R.id.buttonPunchOut);
        Button btnEndBreak = findViewById(R.id.buttonEndBreak);
        Button btnStartBreak = findViewById(R.id.buttonStartBreak);

        // Each listener gets this activity, a label and a code string from "0" to "4", one per
        // button.
        btnRefresh.setOnClickListener(new UploadLocationListener(this, "Location change", "0"));
        btnPunchIn.setOnClickListener(new PunchInLocationListener(this, "Punch In", "1"));
        btnPunchOut.setOnClickListener(new PunchOutLocationListener(this, "Punch Out", "2"));
        btnStartBreak.setOnClickListener(new StartBreakLocationListener(this, "Start Break", "3"));
        btnEndBreak.setOnClickListener(new EndBreakLocationListener(this, "End Break", "4"));
        View btnSettings = findViewById(R.id.buttonSettings);
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(TimeclockActivity.this, SystemSettingsActivity.class));
            }
        });

        // Not logged in: only Punch In is enabled. Logged in and working: Refresh, Punch Out and
        // Start Break. Logged in and on a break: Punch Out and End Break.
        boolean loggedIn = isLoggedIn();
        btnRefresh.setEnabled(!isInBreak() & loggedIn);
        btnPunchIn.setEnabled(!isLoggedIn() & !isInBreak());
        btnPunchOut.setEnabled(loggedIn);
        btnStartBreak.setEnabled(loggedIn & !isInBreak());
        btnEndBreak.setEnabled(loggedIn & isInBreak());

        getCurrentLocation();

        // Updates are started for any logged-in user and stopped again right away during a break,
        // so none run while on a break.
        if (isLoggedIn()) {
            startLocationManager();
            if (isInBreak()) {
                stopLocationManager();
            }
        }

        TextView textViewHistory = findViewById(R.id.textViewHistory);
        // Keeps the history scrolled to the newest entry whenever its text changes.
        textViewHistory.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ScrollView sv = findViewById(R.id.ScrollView01);
                sv.fullScroll(View.FOCUS_DOWN);
            }

            public void afterTextChanged(Editable s) {
                ScrollView sv = findViewById(R.id.ScrollView01);
                sv.fullScroll(View.FOCUS_DOWN);
            }
        });

        // Entries are stored with "<br />" markers, and readLog joins lines without separators, so
        // these markers are the only line breaks the view gets.
        textViewHistory.setText(readLog().replaceAll("<br />", "\n"));
    }

    /**
     * Both choices close the activity; Settings first opens the system location settings screen.
     */
    public void createGpsDisabledAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("GPS is settings");
        alertDialog.setMessage("GPS is not enabled. Do you want to go to settings menu?");
        alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
                finish();
            }
        });
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                finish();
            }
        });
        alertDialog.show();
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return new NetworkManager().isNetworkAvailable(cm);
    }

    public void displayToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Looks up lastLocation with the platform Geocoder, asking for at most one address, and builds
     * "line \nlocality \npostcode - country", using blanks for missing parts.
     */
    public String getLiteralAddress() {
        String errorMessage = "No address found";
        StringBuilder result = new StringBuilder();
        try {
            double latitude = lastLocation.getLatitude();
            double longitude = lastLocation.getLongitude();
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            // With no address, or when any exception occurs before this point (for example a null
            // lastLocation or a geocoder I/O error), the result is just "No address found".
            if (addresses.size() > 0) {
                errorMessage = "";
                Address address = addresses.get(0);
                for (int i = 0; i < addresses.size(); i++) {
                    result.append(address.getAddressLine(i) != null ? address.getAddressLine(i) + " \n" : " \n");
                    result.append(address.getLocality() != null ? address.getLocality() + " \n" : " \n");
                    result.append(address.getPostalCode() != null ? address.getPostalCode() + " - " : " - ");
                    result.append(address.getCountryName() != null ? address.getCountryName() : "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return errorMessage + result.toString();
    }

    protected void postLocation(String hostIp, String instruction) {
        // Without a network nothing is sent and only a toast is shown; the fix is not queued.
        if (!isNetworkAvailable()) {
            //  FOR DEBUG******************************************************
            Log.e("PGISAL", "onpostLocation " + isNetworkAvailable());
            Toast.makeText(getApplicationContext(), R.string.no_internet, Toast.LENGTH_LONG).show();
        } else {
            displayToast("Uploading location to: " + hostIp);
            String phpPath = "/wap2gps/addgpsfix.php";
            // Timestamp is device local time in the given pattern, and the same string goes to the
            // AsyncHttpPost constructor and to the phone_timestamp field.
            SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String timestamp = dateformat.format(new Date());
            double latitude = lastLocation.getLatitude();
            double longitude = lastLocation.getLongitude();
            double direction = lastLocation.getBearing();
            double altitude = lastLocation.getAltitude();
            screenTextUpdate = "Lon: " + Double.toString(longitude) + "<br /> Lat: " + Double.toString(latitude) + "<br /> " + getLiteralAddress();
            AsyncHttpPost post = new AsyncHttpPost(this, hostIp, phpPath, timestamp);
            post.addParam("phonenumber", driverCode);
            post.addParam("phone_timestamp", timestamp);
            post.addParam("driver_name", driverName);
            // Signs become hemisphere letters: 40.5 gives "N 40.5" and -33.9 gives "S 33.9";
            // exactly 0 goes to the else branch and gives "S -0.0".
            if (latitude > 0) {
                post.addParam("latitude", "N " + Double.toString(latitude));
            } else {
                post.addParam("latitude", "S " + Double.toString(-1 * latitude));
            }
            if (longitude > 0) {
                post.addParam("longitude", "E " + Double.toString(longitude));
            } else {
                post.addParam("longitude", "W " + Double.toString(-1 * longitude));
            }
            post.addParam("direction", Double.toString(direction));
            post.addParam("altitude", Double.toString(altitude));
            // getLiteralAddress is called again here, so the geocoder runs a second time for the
            // same fix.
            post.addParam("literaladdress", getLiteralAddress());
            post.addParam("instruction", instruction);

            post.execute();
        }
    }

    protected void uploadLocation(Location myLocation, String hostIp, String instruction) {
        // The location is stored even when the post is skipped, so the next post or address lookup
        // uses it.
        lastLocation = myLocation;
        // Silently skips when no number is set or the host is empty.
        if (CommonUtils.nullOrEmpty(driverCode) || CommonUtils.nullOrEmpty(hostIp)){
            return;
        } else {
            postLocation(hostIp, instruction);
        }
    }

    // Creates an empty log.dat, discarding any previous entries
    protected void buildLog() {
        try {
            OutputStreamWriter buildWriter = new OutputStreamWriter(openFileOutput("log.dat", Context.MODE_PRIVATE));
            buildWriter.close();
        } catch (IOException e) {
            Log.e(TAG, "IOException");
            e.printStackTrace();
        }
    }

    // Reads input from log.dat
    private String readLog() {
        // readLine drops line endings, so the text comes back as one string in which the "<br />"
        // markers separate entries.
        StringBuilder result = new StringBuilder();
        try {
            InputStream inputStream = openFileInput("log.dat");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                result.append(line);
            }
            inputStream.close();
        } catch (FileNotFoundException e) {
            Log.e(TAG, "FileNotFoundException");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(TAG, "IOException");
            e.printStackTrace();
        }
        return result.toString();
    }

    public void writeLog(String info) {
        try {
            OutputStreamWriter outputWriter = new OutputStreamWriter(openFileOutput("log.dat", Context.MODE_APPEND));
            // Each entry ends with a line break, a dashed rule and another line break, which
            // readers turn into newlines.
            outputWriter.write(info + "<br />-------------------------<br />");
            outputWriter.close();
            // Before the main layout is shown these views are not found and the exception is
            // caught; the entry is already on file, so mainMenu shows it later.
            TextView historyText = findViewById(R.id.textViewHistory);
            historyText.setText((readLog().replaceAll("<br />", "\n")));
            ScrollView sv = findViewById(R.id.ScrollView01);
            sv.fullScroll(View.FOCUS_DOWN);
        } catch (Exception e) {
            System.out.println("Error: " + e.getMessage());
        }
    }

    private void logHostList() {
        // Produces "Hosts<br /> - a<br /> - b<br />" for hosts a and b.
        String hostsToWrite = "Hosts<br />";
        for (String host : hostsList) {
            hostsToWrite = hostsToWrite + " - " + host + "<br />";
        }
        writeLog(hostsToWrite);
    }

    private void fillHostListFromResponse(String sourcestring) {
        // Reads the host count between the servers tags, where 9 is the length of the opening tag,
        // then takes the text of server1 to serverN in order;
        // "<servers>2</servers><server1>a</server1><server2>b</server2>" adds a and b. Hosts are
        // appended, so callers clear the list first.
        int amount = Integer.parseInt(sourcestring.substring(sourcestring.indexOf("<servers>") + 9, sourcestring.indexOf("</servers>")));
        for (int i = 0; i < amount; i++) {
            String openTag = "<server" + String.valueOf(i + 1) + ">";
            hostsList.add(sourcestring.substring(sourcestring.indexOf(openTag) + openTag.length(), sourcestring.indexOf("</server" + String.valueOf(i + 1) + ">")));
        }
    }

    public Location getCurrentLocation() throws SecurityException {
        return gpsService.getLocation();
    }

    private boolean hasPermission(String permission)
    {
        // checkSelfPermission exists only from API 23 on; it is called only inside the version
        // check in onCreate.
        return ( checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED );
    }

    private boolean haveConnectionToHosts() {
        // A non-empty host list is the only test of a usable connection; no host is contacted
        // here.
        return !hostsList.isEmpty();
    }

    public void postLocationToHosts(Location location, String instruction) {
        // The same fix is sent to every host one after another; each call goes through
        // uploadLocation, which stores the fix again and skips empty host entries.
        for(String hostIp : hostsList) {
            uploadLocation(location, hostIp, instruction);
        }
    }

    public void setLastLocation(Location lastLocation) {
        this.lastLocation = lastLocation;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * Setters change only the in-memory flag; readSettings replaces it with the stored value
     * whenever settings are re-read.
     */
    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }
    private boolean loggedIn;


    public boolean isInBreak() {
        return inBreak;
    }

    /**
     * Together with loggedIn, this flag sets the main menu button states and decides whether
     * updateLocationManager restarts updates.
     */
    public void setInBreak(boolean inBreak) {
        this.inBreak = inBreak;
    }
    private boolean inBreak;
}
