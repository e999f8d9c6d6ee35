// Stand-in for the command base of the Bluetooth SDK cn.jalsavel.lockprotocol (not served by any registry): each
// LockComm* command is answered by the simulated device it is sent to (SimDevices).
package cn.jalsavel.lockprotocol;

public abstract class LockCommand {
    LockCommResponse run(SimDevices.Lock lock) {
        throw new LockException("门锁不支持该指令");
    }

    LockCommResponse run(SimDevices.Gateway gateway) {
        throw new LockException("网关不支持该指令");
    }
}
