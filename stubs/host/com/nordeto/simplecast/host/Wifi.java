/*
 * Drives Robolectric's shadows of ConnectivityManager and WifiManager. It always fetches them from
 * the application context, so the state that connect or disconnect sets is seen through any
 * Context of the test application.
 */
package com.nordeto.simplecast.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;

import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Stands in for the phone's Wi-Fi: the active network of ConnectivityManager (internet over
 * Wi-Fi, or none when Wi-Fi is off) and the device's address in WifiManager's connection info.
 * The address is the system property host.wifiAddress, else the IPv4 address of the interface
 * jUPnP is limited to (org.jupnp.network.useInterfaces, the private network namespace's), else
 * the loopback address. Registered network callbacks hear of each change.
 */
public final class Wifi {

    private static final Network NETWORK = ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI);

    private Wifi() {
    }

    public static void connect(Context context) {
        ConnectivityManager connectivityManager = connectivityManager(context);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivityManager).addNetwork(NETWORK, info);
        shadowOf(connectivityManager).setNetworkCapabilities(NETWORK, capabilities);
        shadowOf(connectivityManager).setActiveNetworkInfo(info);

        WifiManager wifiManager = wifiManager(context);
        wifiManager.setWifiEnabled(true);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(address());
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);

        // Every registered callback hears of the change, whatever NetworkRequest it gave, and it
        // hears synchronously on this thread. Android tells only callbacks whose request the
        // network matches, and does so through their handler.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivityManager).getNetworkCallbacks()) {
            callback.onAvailable(NETWORK);
            callback.onCapabilitiesChanged(NETWORK, capabilities);
        }
    }

    public static void disconnect(Context context) {
        ConnectivityManager connectivityManager = connectivityManager(context);
        shadowOf(connectivityManager).removeNetwork(NETWORK);
        shadowOf(connectivityManager).setActiveNetworkInfo(null);

        WifiManager wifiManager = wifiManager(context);
        wifiManager.setWifiEnabled(false);
        shadowOf(wifiManager).setConnectionInfo(ShadowWifiInfo.newInstance());

        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivityManager).getNetworkCallbacks()) {
            callback.onLost(NETWORK);
        }
    }

    public static InetAddress address() {
        try {
            String address = System.getProperty("host.wifiAddress");
            if (address != null) {
                return InetAddress.getByName(address);
            }
            String name = System.getProperty("org.jupnp.network.useInterfaces");
            NetworkInterface networkInterface = name == null ? null : NetworkInterface.getByName(name.split(",")[0].trim());
            if (networkInterface != null) {
                for (InetAddress interfaceAddress : Collections.list(networkInterface.getInetAddresses())) {
                    if (interfaceAddress instanceof Inet4Address) {
                        return interfaceAddress;
                    }
                }
            }
            return InetAddress.getLoopbackAddress();
        } catch (UnknownHostException | SocketException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ConnectivityManager connectivityManager(Context context) {
        return (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static WifiManager wifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
}
