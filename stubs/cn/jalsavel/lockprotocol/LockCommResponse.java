// Stand-in for the response base of the Bluetooth SDK cn.jalsavel.lockprotocol (not served by any registry).
package cn.jalsavel.lockprotocol;

public class LockCommResponse {
    final byte resultCode;
    final byte[] cmdCipher;

    LockCommResponse(int resultCode, byte[] cmdCipher) {
        this.resultCode = (byte) resultCode;
        this.cmdCipher = cmdCipher;
    }

    public byte getResultCode() {
        return resultCode;
    }

    public byte[] getCmdCipher() {
        return cmdCipher;
    }
}
