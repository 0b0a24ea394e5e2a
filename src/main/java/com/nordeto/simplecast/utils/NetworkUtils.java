/*
 * Reads the current Wi-Fi IPv4 address as dotted text, which MediaUtils puts into media server
 * URLs, and tells whether the active network is Wi-Fi with internet capability.
 */
package com.nordeto.simplecast.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetworkUtils {

    static public String getWifiIPAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        int ipInt = wifiManager.getConnectionInfo().getIpAddress();
        return intToInetAddress(ipInt).getHostAddress();
    }

    static private InetAddress intToInetAddress(int ipInt) {
        byte[] ipByByte = new byte[]{
                (byte) (ipInt & 0xff),
                (byte) (ipInt >> 8 & 0xff),
                (byte) (ipInt >> 16 & 0xff),
                (byte) (ipInt >> 24 & 0xff)
        };

        try {
            return InetAddress.getByAddress(ipByByte);
        } catch (UnknownHostException e) {
            // getByAddress only rejects arrays of the wrong length, and this one always has four
            // bytes.
            throw new AssertionError();
        }
    }

    static public boolean isWiFiNetworkConnected(final Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        Network activeNetwork = connManager.getActiveNetwork();
        // No active network counts as not connected; otherwise both the internet capability and
        // the Wi-Fi transport are required.
        if(activeNetwork == null) {
            return false;
        }

        NetworkCapabilities caps = connManager.getNetworkCapabilities(activeNetwork);

        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }
}
