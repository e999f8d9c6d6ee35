// Stand-in for the Bluetooth SDK cn.jalsavel.lockprotocol's gateway WiFi profile command (not served by any registry):
// the gateway keeps the profile and uses it at its next reboot.
package cn.jalsavel.lockprotocol;

public class LockCommSetProfileForWifi extends LockCommand {
    private final String ssid;
    private final String password;

    public LockCommSetProfileForWifi(String ssid, String password, byte security) {
        this.ssid = ssid;
        this.password = password;
    }

    @Override
    LockCommResponse run(SimDevices.Gateway gateway) {
        gateway.ssid = ssid;
        gateway.password = password;
        return new LockCommSetProfileForWifiResponse();
    }
}
