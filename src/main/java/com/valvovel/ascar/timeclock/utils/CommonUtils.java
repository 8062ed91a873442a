/*
 * Stateless static helpers for null-or-empty checks, UTF-8 text, URL-encoded form bodies and
 * dialogs; the dialog helpers need a Context that can show windows, such as an Activity.
 */
package com.valvovel.ascar.timeclock.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

import cz.msebera.android.httpclient.NameValuePair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class CommonUtils {

    public static boolean nullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static String bytesToString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    // URL-encoded form body: key=value pairs joined with '&'
    public static String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        for (NameValuePair pair : params) {
            // The separator goes before every pair but the first, e.g. pairs (a, 1) and (b, x y)
            // give "a=1&b=x+y", since URLEncoder turns a space into '+'.
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            query.append('=');
            // A null value makes URLEncoder.encode throw NullPointerException, so every pair needs
            // a value.
            query.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        return query.toString();
    }

    // The caller shows it
    public static ProgressDialog progressDialog(Context context, String title, String message) {
        // Title and message are set but the dialog is neither shown nor made cancellable here.
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        return dialog;
    }

    public static void showAlertDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
