/*
 * Robolectric tests for DeviceInfo. One swaps the shadowed ConnectivityManager's active network
 * and checks the NetworkType reported for Wi-Fi, LTE, EDGE and no network. The other grants
 * READ_PHONE_STATE, fakes a device id and checks the IMEI and short id derived from it.
 */
package com.alipay.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    private static NetworkInfo network(int type, int subtype) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype,
                true, NetworkInfo.State.CONNECTED);
    }

    @Test
    public void networkTypeFollowsTheActiveNetwork() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, 0));
        assertEquals(NetworkType.WIFI, DeviceInfo.getNetworkType(app));
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE));
        assertEquals(NetworkType.MOBILE_4G, DeviceInfo.getNetworkType(app));
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE));
        assertEquals(NetworkType.MOBILE_2G, DeviceInfo.getNetworkType(app));
        // With no active network the expected answer is NONE, not an exception.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(NetworkType.NONE, DeviceInfo.getNetworkType(app));
    }

    @Test
    public void imeiKeepsDigitsAndIsPaddedToFifteen() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The fake id mixes digits with a dash, so the normalisation of non-digits is exercised.
        shadowOf(tm).setDeviceId("35-2099");

        // The expected value shows the dash replaced by 0, giving the seven characters 3502099,
        // then eight zeros appended to reach fifteen.
        assertEquals("350209900000000", DeviceInfo.getInstance(app).getImei());
        // The short id equals the first eight characters of that padded IMEI.
        assertEquals("35020990", DeviceInfo.getShortDeviceId(app));
    }
}
