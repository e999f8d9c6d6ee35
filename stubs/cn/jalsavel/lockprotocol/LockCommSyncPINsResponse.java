// Stand-in for the Bluetooth SDK cn.jalsavel.lockprotocol's PIN response (not served by any registry).
package cn.jalsavel.lockprotocol;

public class LockCommSyncPINsResponse extends LockCommResponse {
    LockCommSyncPINsResponse(int code, byte[] cipher) {
        super(code, cipher);
    }
}
