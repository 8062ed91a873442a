/*
 * Sends the collected key/value parameters as the body of an HTTPS POST on a background thread,
 * then reports the result on the UI thread. The constructor builds the target URL, and callers add
 * parameters with addParam before execute(). doInBackground runs makePost, which writes the body
 * built by CommonUtils.getQuery and stores the response code and message in fields. onPostExecute
 * reads those fields: status 200 with reason "OK" appends a log line to the activity, and any
 * other outcome shows an error toast. AsyncTask orders doInBackground before onPostExecute, which
 * is how the fields pass from one thread to the other.
 */
package com.valvovel.ascar.timeclock.http;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.valvovel.ascar.timeclock.R;
import com.valvovel.ascar.timeclock.activities.TimeclockActivity;
import com.valvovel.ascar.timeclock.utils.CommonUtils;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AsyncHttpPost extends AsyncTask<Void, Void, Void> {
    private Integer responseCode;
    private String host;
    private String domain;
    private String responseMessage;
    private List<NameValuePair> params;
    private TimeclockActivity myContext;
    private String timeStamp;

    public AsyncHttpPost(TimeclockActivity context, String iDomain, String iPath, String timeStamp) {
        domain = iDomain;
        host = "https://" + iDomain + iPath;
        Log.e("PGISAL", "host "+ host);
        params = new ArrayList<NameValuePair>();
        myContext = context;
        this.timeStamp = timeStamp;
    }

    /**
     * Parameters have to be added before execute(), because makePost reads the list on the
     * background thread. They keep their order of addition, and a repeated key becomes a separate
     * entry.
     */
    public void addParam(String key, String value) {
        params.add(new BasicNameValuePair(key, value));
    }

    private void makePost() {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(host);
            Log.e("PGISAL", "host transformado " + host + url);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // getOutputStream already opens the connection, so the later connect() has no effect;
            // the body is fully written and closed before the response is read.
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(CommonUtils.getQuery(params));
            writer.flush();
            writer.close();
            os.close();

            conn.connect();
            // If any earlier step throws, both fields stay null and onPostExecute reports
            // server_not_found.
            responseMessage = conn.getResponseMessage();
            responseCode = conn.getResponseCode();
        }catch (Exception e){
            Log.e("HACHE","error groso");
            e.printStackTrace();
        } finally {
            // Runs on both success and failure, so the connection is released even when an
            // exception was only logged.
            if (conn != null) conn.disconnect();
        }

    }

    @Override
    protected Void doInBackground(Void... params) {
        makePost();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // The request failed before any response was received
        if (responseCode == null || responseMessage == null) {
            reportError(R.string.server_not_found);
            return;
        }
        Log.e("PGISAL", "server not found" + responseCode + " " + responseMessage + " " + host + " " + responseMessage.equals("OK"));
        // Only status 200 counts as success; any other code, such as 404 or 500, gives the same
        // server_not_found toast as no response at all.
        switch(responseCode){
            case HttpURLConnection.HTTP_OK:    //return is correct
                // The reason phrase must match "OK" exactly and is case-sensitive; a 200 with any
                // other phrase is treated as a server-reported fault.
                if (responseMessage.equals("OK")) {
                    // The log line pairs the current local time with the timeStamp passed to the
                    // constructor.
                    String logEvent = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) +
                            " -> Location uploaded to: " + domain + " on " + timeStamp + " <br /> ";
                    myContext.writeLog(logEvent);
                }
                else {  //server report error
                    reportError(R.string.server_report_fault);
                }
                break;
            default:
                reportError(R.string.server_not_found);
                break;
        }
    }

    /**
     * Called only from onPostExecute, so the toast is always shown on the UI thread.
     */
    private void reportError(int resId){
        Toast.makeText(myContext, resId, Toast.LENGTH_LONG).show();

    }
}
