// Stand-in for the Bluetooth SDK cn.jalsavel.lockprotocol's gateway name response (not served by any registry).
package cn.jalsavel.lockprotocol;

public class LockCommGetGwDeviceNameResponse extends LockCommResponse {
    private final String romVer;
    private final String deviceName;

    LockCommGetGwDeviceNameResponse(String romVer, String deviceName) {
        super(0, new byte[0]);
        this.romVer = romVer;
        this.deviceName = deviceName;
    }

    /** "" for old firmware. */
    public String getRomVerText() {
        return romVer;
    }

    public String getDeviceNameText() {
        return deviceName;
    }
}
