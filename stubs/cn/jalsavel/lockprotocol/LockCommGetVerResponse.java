// Stand-in for the Bluetooth SDK cn.jalsavel.lockprotocol's firmware version response (not served by any registry).
package cn.jalsavel.lockprotocol;

public class LockCommGetVerResponse extends LockCommResponse {
    private final String romVer;

    LockCommGetVerResponse(String romVer) {
        super(0, new byte[0]);
        this.romVer = romVer;
    }

    public String getRomVerText() {
        return romVer;
    }
}
