/*
 * Reports whether any network the given ConnectivityManager lists is connected, giving false when
 * none is or the list is empty.
 */
package com.valvovel.ascar.timeclock.services;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkManager {

    public boolean isNetworkAvailable(ConnectivityManager connectivityManager) {
        for (NetworkInfo networkInfo : connectivityManager.getAllNetworkInfo()) {
            if (networkInfo.isConnected()) {
                return true;
            }
        }
        return false;
    }
}
