/*
 * Two connectivity checks against Android system services. Each returns false instead of throwing
 * when its service is unavailable.
 */
package com.valnevia.zmersainuo.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class WifiUtil {

    // 是否有已连接的网络
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo can return null when nothing is connected, and that counts as no
        // network.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // Wi-Fi是否打开
    public static boolean isWifiOpen(Context context) {
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A null WifiManager is treated as Wi-Fi off.
        return manager != null && manager.isWifiEnabled();
    }
}
