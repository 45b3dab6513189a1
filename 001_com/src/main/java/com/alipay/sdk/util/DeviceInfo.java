/*
 * Collects device identifiers once and serves them in fixed-width form. The private constructor
 * reads the IMEI, IMSI and Wi-Fi MAC address from system services, cuts or pads the IMEI and IMSI
 * to 15 characters, and falls back to a zero-filled MAC. getInstance keeps one lazily built
 * instance, which getShortDeviceId reads through getDeviceKey. getNetworkType and getLocale are
 * static helpers that use only the Context they are given.
 */
package com.alipay.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public final class DeviceInfo {

    private static DeviceInfo instance = null;

    /**
     * Builds the instance on the first call only; the Context passed to any later call is ignored.
     */
    public static DeviceInfo getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceInfo(context);
        }
        return instance;
    }

    private static final String defaultMac = "00:00:00:00:00:00";

    public String macAddress = null;

    private String imei = null;

    private String imsi = null;

    private DeviceInfo(Context context) {
        // A failure at any step skips the rest, so a missing service leaves IMEI or IMSI null, and
        // the finally block still supplies the default MAC.
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            this.setImei(tm.getDeviceId());

            String imsi = tm.getSubscriberId();
            if (imsi != null) {
                // Padding and then cutting fixes the length at 15: "46001" becomes
                // "460010000000000", and a longer value is truncated.
                imsi += "000000000000000";
                imsi = imsi.substring(0, 15);
            }
            this.imsi = imsi;
            WifiManager wifi = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            macAddress = info.getMacAddress();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (TextUtils.isEmpty(macAddress))
                macAddress = defaultMac;
        }
    }

    /**
     * Like getImei, stores a 15-zero default when the value is null or empty, so the result is
     * never empty and repeated calls return the same string.
     */
    public final String getImsi() {
        if (TextUtils.isEmpty(imsi))
            imsi = "000000000000000";
        return imsi;
    }

    public final String getImei() {
        if (TextUtils.isEmpty(imei))
            imei = "000000000000000";
        return imei;
    }

    @SuppressWarnings("unused")
    private void setImsi(String imsi) {
        if (imsi != null) {
            imsi += "000000000000000";
            imsi = imsi.substring(0, 15);
        }
        this.imsi = imsi;
    }

    private void setImei(String imei) {
        if (imei != null) {
            // 过滤imei中非数字的内容
            byte[] b = imei.getBytes();
            // Each byte outside '0'..'9' becomes '0' before padding: "35-12AB" turns into
            // "3501200" and then "350120000000000".
            for (int x = 0; x < b.length; x++) {
                if (b[x] < '0' || b[x] > '9') {
                    b[x] = '0';
                }
            }
            imei = new String(b);
            imei += "000000000000000";
            imei = imei.substring(0, 15);
        }
        this.imei = imei;
    }

    /**
     * Joins the 15-character IMEI and the 15-character IMSI with '|', giving a 31-character key.
     */
    private String getDeviceKey() {
        String key = this.getImei() + "|";

        String imsi = this.getImsi();
        if (TextUtils.isEmpty(imsi)) {
            key += "000000000000000";
        } else {
            key += imsi;
        }
        return key;
    }

    @SuppressWarnings("unused")
    private String getMac() {
        return macAddress;
    }

    /**
     * Returns NONE when there is no active network, when the active one is neither mobile nor
     * Wi-Fi, or when the query throws; mobile networks are mapped by their subtype.
     */
    public static NetworkType getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE) {
                return NetworkType.fromSubtype(info.getSubtype());
            } else if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
                return NetworkType.WIFI;
            } else {
                return NetworkType.NONE;
            }
        } catch (Exception e) {
            return NetworkType.NONE;
        }

    }

    public static String getShortDeviceId(Context context) {
        // The key starts with the IMEI, so this returns the IMEI's first 8 characters.
        return getInstance(context).getDeviceKey().substring(0, 8);
    }

    public static String getLocale(Context context) {
        if (context == null) {
            return "";
        }

        try {
            // Returns an empty string for a null Context or for any error while reading the
            // configuration.
            return context.getResources().getConfiguration().locale.toString();
        } catch (Throwable e) {
            return "";
        }
    }

}
