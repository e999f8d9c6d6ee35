// Stand-in for the Bluetooth SDK cn.jalsavel.lockprotocol's time response (not served by any registry).
package cn.jalsavel.lockprotocol;

import java.util.Date;

public class LockCommSyncTimeResponse extends LockCommResponse {
    private final Date lockTime;
    private final long difference;

    LockCommSyncTimeResponse(int code, byte[] cipher, Date lockTime) {
        super(code, cipher);
        this.lockTime = lockTime;
        this.difference = Math.round((lockTime.getTime() - System.currentTimeMillis()) / 1000.0);
    }

    public Date getLockTime() {
        return lockTime;
    }

    public BriefDate getLockBriefTime() {
        return BriefDate.fromNature(lockTime);
    }

    /** Lock time minus phone time, in seconds. */
    public long getDifferenceToLocal() {
        return difference;
    }
}
