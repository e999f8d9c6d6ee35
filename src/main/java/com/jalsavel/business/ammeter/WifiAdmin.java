/*
 * Wraps the system WifiManager. Callers switch WiFi on, start a scan, and read the results once
 * the scan-done broadcast arrives. They then either join a saved network found by IsExsits or save
 * and join a new WPA-PSK one with Connect.
 */
package com.jalsavel.business.ammeter;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * The phone's WiFi through WifiManager: switching it on, scanning, and joining a network (a
 * meter's access point or the home network).
 */
public class WifiAdmin {

    /**
     * The single cipher type that callers pass to Connect.
     */
    public enum WifiCipherType {
        WIFICIPHER_WPA
    }

    private WifiManager wifiManager;

    public WifiAdmin(Context context) {
        // The application context keeps the manager from holding on to the calling screen.
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * True when WiFi is on or the request to switch it on was accepted.
     */
    public boolean OpenWifi() {
        // Short-circuits, so setWifiEnabled is called only when WiFi is off. Its true means the
        // request was accepted, not that WiFi is already up.
        return wifiManager.isWifiEnabled() || wifiManager.setWifiEnabled(true);
    }

    /**
     * Results arrive with WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.
     */
    public void startScan() {
        wifiManager.startScan();
    }

    public List<ScanResult> getWifiList() {
        // Returns the most recent scan's results, which may be older than the last startScan if
        // that scan has not finished.
        return wifiManager.getScanResults();
    }

    /**
     * The saved network with this SSID (given without quotes), or null.
     */
    public WifiConfiguration IsExsits(String ssid) {
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        // getConfiguredNetworks can return null; that case is treated as no match.
        if (configs != null) {
            for (WifiConfiguration conf : configs) {
                // Saved SSIDs carry surrounding double quotes, so the bare name is wrapped before
                // comparing. For example, Home matches a config whose SSID is "Home" in quotes.
                if (("\"" + ssid + "\"").equals(conf.SSID)) {
                    return conf;
                }
            }
        }
        return null;
    }

    /**
     * Saves a new network and joins it (WIFICIPHER_WPA, the only type callers pass: WPA-PSK).
     */
    public boolean Connect(String ssid, String pwd, WifiCipherType type) {
        WifiConfiguration conf = new WifiConfiguration();
        // WifiConfiguration expects a text SSID and passphrase inside double quotes. Unquoted
        // values are read as hex.
        conf.SSID = "\"" + ssid + "\"";
        conf.preSharedKey = "\"" + pwd + "\"";
        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        // addNetwork returns -1 on failure. The id is stored so that Connect(conf) can enable the
        // new entry.
        conf.networkId = wifiManager.addNetwork(conf);
        return conf.networkId != -1 && Connect(conf);
    }

    /**
     * Joins a saved network, leaving the current one.
     */
    public boolean Connect(WifiConfiguration conf) {
        // disableOthers set to true makes the phone drop other networks and try only this one.
        return wifiManager.enableNetwork(conf.networkId, true);
    }
}
