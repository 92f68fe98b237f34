package com.galrivio.abdulahaljuhani;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * What the device allows right now.
 */
public class DeviceState {

    /** Downloads may start while a network connection is up. */
    public static boolean isDownloadAllowed() {
        ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network this gives null, which counts as not allowed. Any connected
        // network type counts.
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
