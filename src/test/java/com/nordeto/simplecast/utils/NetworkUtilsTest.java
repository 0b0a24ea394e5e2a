/*
 * Checks NetworkUtils after Host.install has set up the environment. With Wi-Fi connected, it must
 * report connected and the address Wifi.address() gives. After Wifi.disconnect it must report not
 * connected.
 */
package com.nordeto.simplecast.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.nordeto.simplecast.host.Host;
import com.nordeto.simplecast.host.Wifi;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void wifiConnectedWithTheDevicesAddress() {
        Context context = RuntimeEnvironment.getApplication();
        // Host.install connects Wi-Fi as part of its setup, so it comes before the checks.
        Host.install(mFolder.getRoot());
        assertTrue(NetworkUtils.isWiFiNetworkConnected(context));
        // the namespace's address inside the private network namespace, else the loopback one
        assertEquals(Wifi.address().getHostAddress(), NetworkUtils.getWifiIPAddress(context));
    }

    @Test
    public void wifiOff() {
        Context context = RuntimeEnvironment.getApplication();
        Host.install(mFolder.getRoot());
        // Disconnects after install, because install connects Wi-Fi itself.
        Wifi.disconnect(context);
        assertFalse(NetworkUtils.isWiFiNetworkConnected(context));
    }
}
