// Stand-in for the Bluetooth SDK cn.jalsavel.lockprotocol's gateway reboot (not served by any registry): the gateway
// joins the WiFi of its profile; its advertised net state follows (SimDevices.Gateway.reboot).
package cn.jalsavel.lockprotocol;

public class LockCommReBootGateway extends LockCommand {
    @Override
    LockCommResponse run(SimDevices.Gateway gateway) {
        gateway.reboot();
        return new LockCommReBootGateWayResponse();
    }
}
