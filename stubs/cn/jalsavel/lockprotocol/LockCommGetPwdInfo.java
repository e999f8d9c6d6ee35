// Stand-in for the Bluetooth SDK cn.jalsavel.lockprotocol's password count query (not served by any registry).
package cn.jalsavel.lockprotocol;

public class LockCommGetPwdInfo extends LockCommand {
    @Override
    LockCommResponse run(SimDevices.Lock lock) {
        return new LockCommGetPwdInfoResponse(lock.passwords.size());
    }
}
