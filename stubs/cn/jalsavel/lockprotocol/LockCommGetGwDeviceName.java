// Stand-in for the Bluetooth SDK cn.jalsavel.lockprotocol's gateway name query (not served by any registry).
package cn.jalsavel.lockprotocol;

public class LockCommGetGwDeviceName extends LockCommand {
    @Override
    LockCommResponse run(SimDevices.Gateway gateway) {
        return new LockCommGetGwDeviceNameResponse(gateway.firmware, gateway.deviceName);
    }
}
