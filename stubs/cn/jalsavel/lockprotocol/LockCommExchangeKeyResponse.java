// Stand-in for the Bluetooth SDK cn.jalsavel.lockprotocol's key exchange response (not served by any registry).
package cn.jalsavel.lockprotocol;

public class LockCommExchangeKeyResponse extends LockCommResponse {
    LockCommExchangeKeyResponse(int code, byte[] lockCmd) {
        super(code, lockCmd);
    }

    public byte getStatusCode() {
        return resultCode;
    }

    public byte[] getLockCmd() {
        return cmdCipher;
    }
}
