/*
 * Base for screens that need the name of the current Wi-Fi network. getWifiSsid tries NetworkInfo
 * extra info first on API 27 and up, then WifiManager, then NetworkInfo again, and returns the
 * first usable name without its surrounding quotes. The Wi-Fi IP is stored in a field as a side
 * effect.
 */
package rsd.ui.activity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

public abstract class BindBaseActivity extends BaseActivity {

    /**
     * The IP address as the int returned by WifiInfo.getIpAddress. It is set only when the
     * WifiManager path finds a non-empty SSID, and otherwise keeps its previous value, 0 at first.
     */
    protected int wifiIpAddress;

    protected String getWifiSsid() {
        // On API 27 and up, NetworkInfo extra info is tried first, so wifiIpAddress is not
        // refreshed when it yields a name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            String ssid = getSsidFromNetworkInfo();
            if (!TextUtils.isEmpty(ssid)) {
                return ssid;
            }
        }

        String ssid = getSsidFromWifiManager();
        // "<unknown ssid>" is the placeholder WifiManager reports when the real name is
        // unavailable, so it is rejected here, ignoring case.
        if (!TextUtils.isEmpty(ssid) && !ssid.equalsIgnoreCase("<unknown ssid>")) {
            return ssid;
        }

        // Last resort, and the only NetworkInfo attempt below API 27; returns "" when nothing is
        // found.
        return getSsidFromNetworkInfo();
    }

    private String getSsidFromWifiManager() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wifiManager == null) {
            return "";
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return "";
        }
        String ssid = wifiInfo.getSSID();
        if (TextUtils.isEmpty(ssid)) {
            return "";
        }
        wifiIpAddress = wifiInfo.getIpAddress();
        // Removes the surrounding quotes, so "\"Home\"" becomes Home. The length > 2 test leaves a
        // bare pair of quotes as it is.
        if (ssid.length() > 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    private String getSsidFromNetworkInfo() {
        ConnectivityManager mConnManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mConnManager == null) {
            return "";
        }
        NetworkInfo networkInfo = mConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo == null) {
            return "";
        }
        String extraInfo = networkInfo.getExtraInfo();
        if (TextUtils.isEmpty(extraInfo)) {
            return "";
        }
        // Uses the same quote stripping as the WifiManager path, so both sources return the name
        // in the same form.
        if (extraInfo.length() > 2 && extraInfo.startsWith("\"") && extraInfo.endsWith("\"")) {
            extraInfo = extraInfo.substring(1, extraInfo.length() - 1);
        }
        return extraInfo;
    }
}
