// Stand-in for the Bluetooth SDK cn.jalsavel.lockprotocol's password response (not served by any registry).
package cn.jalsavel.lockprotocol;

public class LockCommSyncPwdResponse extends LockCommResponse {
    LockCommSyncPwdResponse(int code, byte[] cipher) {
        super(code, cipher);
    }
}
