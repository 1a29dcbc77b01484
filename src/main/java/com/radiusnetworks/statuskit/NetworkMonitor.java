/*
 * Decides whether uploads may use the network. The active connection must exist and be connected,
 * and it must be Wi-Fi or Ethernet unless cellular data is allowed, in which case any connected
 * type passes. StatusKitApi consults it before each upload.
 */
package com.radiusnetworks.statuskit;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkMonitor
{

    private final Context context;
    private final boolean allowCellularData;

    NetworkMonitor(Context context, boolean allowCellularData)
    {
        // The application context outlives activities, so storing it avoids keeping a
        // shorter-lived context alive.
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

        return network != null && network.isConnected() && isNetworkAllowed(network);
    }

    private boolean isNetworkAllowed(NetworkInfo network)
    {
        switch (network.getType())
        {
            case ConnectivityManager.TYPE_ETHERNET:
            case ConnectivityManager.TYPE_WIFI:
                return true;

            // Covers mobile and any other network type.
            default:
                return allowCellularData;
        }
    }
}
