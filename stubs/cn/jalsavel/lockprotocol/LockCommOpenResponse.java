// Stand-in for the Bluetooth SDK cn.jalsavel.lockprotocol's open response (not served by any registry).
package cn.jalsavel.lockprotocol;

public class LockCommOpenResponse extends LockCommResponse {
    private final byte remainOpenNum;

    LockCommOpenResponse(int code, byte[] cipher, int remainOpenNum) {
        super(code, cipher);
        this.remainOpenNum = (byte) remainOpenNum;
    }

    /** Opens left for this key; -1 for a key without a limit. */
    public byte getRemainOpenNum() {
        return remainOpenNum;
    }
}
