/*
 * Reports whether the device has a usable network connection. Wi-Fi and Ethernet always count, and
 * any other connected network type counts only when cellular data is allowed.
 */
package com.radiusnetworks.proximity.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityChecker
{

    private final Context  context;
    private final boolean  allowCellularData;

    public ConnectivityChecker(Context context, boolean allowCellularData)
    {
        // Keeps the application context rather than the one passed in, so the checker does not
        // hold on to a shorter-lived context.
        this.context = context.getApplicationContext();
        this.allowCellularData = allowCellularData;
    }

    public boolean isOffline()
    {
        return !isOnline();
    }

    public boolean isOnline()
    {
        final ConnectivityManager connManager;
        final NetworkInfo network;

        connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        network = connManager.getActiveNetworkInfo();

        // No active network counts as offline.
        return network != null && network.isConnected() && isNetworkAllowed(network);
    }

    private boolean isNetworkAllowed(NetworkInfo network)
    {
        switch (network.getType())
        {
            case ConnectivityManager.TYPE_ETHERNET:
            case ConnectivityManager.TYPE_WIFI:
                return true;

            // Mobile and every other network type fall here.
            default:
                return allowCellularData;
        }
    }
}
