// Stand-in for the Bluetooth SDK cn.jalsavel.lockprotocol's gateway reboot response (not served by any registry).
package cn.jalsavel.lockprotocol;

public class LockCommReBootGateWayResponse extends LockCommResponse {
    LockCommReBootGateWayResponse() {
        super(0, new byte[0]);
    }
}
