// Stand-in for the Bluetooth SDK cn.jalsavel.lockprotocol's password count response (not served by any registry).
package cn.jalsavel.lockprotocol;

public class LockCommGetPwdInfoResponse extends LockCommResponse {
    private final int count;

    LockCommGetPwdInfoResponse(int count) {
        super(0, new byte[0]);
        this.count = count;
    }

    public int getCurrentAlreadyPwdCount() {
        return count;
    }
}
