// Stand-in for the Bluetooth SDK cn.jalsavel.lockprotocol's status response (not served by any registry).
package cn.jalsavel.lockprotocol;

public class LockCommGetStatusResponse extends LockCommResponse {
    private final KeyExType exchangeType;

    LockCommGetStatusResponse(KeyExType exchangeType) {
        super(0, new byte[0]);
        this.exchangeType = exchangeType;
    }

    public KeyExType getExchangeType() {
        return exchangeType;
    }

    /** How the lock takes a security key: ECDH (the app sends type 2) or a preset key (type 1). */
    public enum KeyExType {
        ECDH, PRESET
    }
}
