// Stand-in for the Bluetooth SDK cn.jalsavel.lockprotocol's battery query (not served by any registry).
package cn.jalsavel.lockprotocol;

public class LockCommGetPower extends LockCommand {
    @Override
    LockCommResponse run(SimDevices.Lock lock) {
        return new LockCommGetPowerResponse(lock.battery);
    }
}
