// Stand-in for the Bluetooth SDK cn.jalsavel.lockprotocol's status query (not served by any registry).
package cn.jalsavel.lockprotocol;

public class LockCommGetStatus extends LockCommand {
    @Override
    LockCommResponse run(SimDevices.Lock lock) {
        return new LockCommGetStatusResponse(lock.keyExType);
    }
}
