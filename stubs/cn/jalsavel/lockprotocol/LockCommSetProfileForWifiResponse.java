// Stand-in for the Bluetooth SDK cn.jalsavel.lockprotocol's gateway WiFi profile response (not served by any registry).
package cn.jalsavel.lockprotocol;

public class LockCommSetProfileForWifiResponse extends LockCommResponse {
    LockCommSetProfileForWifiResponse() {
        super(0, new byte[0]);
    }
}
