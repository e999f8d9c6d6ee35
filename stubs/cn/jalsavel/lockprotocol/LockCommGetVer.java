// Stand-in for the Bluetooth SDK cn.jalsavel.lockprotocol's firmware version query (not served by any registry).
package cn.jalsavel.lockprotocol;

public class LockCommGetVer extends LockCommand {
    @Override
    LockCommResponse run(SimDevices.Lock lock) {
        return new LockCommGetVerResponse(lock.firmware);
    }
}
