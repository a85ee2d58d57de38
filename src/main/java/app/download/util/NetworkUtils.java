/*
 * Reports network state: whether traffic appears to go through a proxy or a capture tool, and
 * whether a mobile or Wi-Fi network is connected.
 */
package app.download.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;

public class NetworkUtils {

    public static boolean isProxied(Context context) {
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();

            if (nis != null) {
                for (NetworkInterface ni : Collections.list(nis)) {
                    // An up interface named ppp0 or tun0 counts as proxied only when one of the
                    // two listed packages is also installed, so a tunnel alone does not count.
                    if (ni.isUp() && ni.getInterfaceAddresses().size() != 0) {
                        if (("ppp0".equals(ni.getName()) || "tun0".equals(ni.getName()))
                                && (SystemUtils.isPackageInstalled(context, "app.greyshirts.sslcapture") || SystemUtils.isPackageInstalled(context, "com.cyb.net.capture"))) {
                            return true;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        String proxyAddress;
        int proxyPort;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            proxyAddress = System.getProperty("http.proxyHost");
            String portStr = System.getProperty("http.proxyPort");
            // A missing port becomes -1, which the final test treats as no proxy, while a
            // non-numeric value would throw NumberFormatException.
            proxyPort = Integer.parseInt((portStr != null ? portStr : "-1"));
        } else {
            proxyAddress = android.net.Proxy.getHost(context);
            proxyPort = android.net.Proxy.getPort(context);
        }

        // Both a non-empty host and a port other than -1 are needed, so a host with no port
        // reports false.
        return (!(TextUtils.isEmpty(proxyAddress)) && (proxyPort != -1));
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean isMobileConnected = mobileInfo != null && mobileInfo.getState() == NetworkInfo.State.CONNECTED;
        boolean isWifiConnected = wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED;

        // Mobile is checked first, and a connected state on either network gives true.
        if (isMobileConnected) {
            return true;
        }

        return (isWifiConnected);
    }
}
