/*
 * Static helpers that read the device's active network from ConnectivityManager and the game's
 * NG_APP_ID manifest meta-data. The analytics code uses them to choose between caching and
 * uploading, and to fill in the app id.
 */
package com.altetix.sdk.analystic;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the device has no active network, which both checks below treat as not
        // connected.
        return cm.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        // True only for a connected Wi-Fi network; mobile data or no network gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The game's NG_APP_ID meta-data, the same that the SDK's login reads; "" without it.
     */
    public static String getAppId(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData == null || !appInfo.metaData.containsKey("NG_APP_ID")) {
                return "";
            }
            // A meta-data number such as 10001 is stored as an Integer, so concatenating with ""
            // turns it into the text "10001".
            return appInfo.metaData.get("NG_APP_ID") + "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
