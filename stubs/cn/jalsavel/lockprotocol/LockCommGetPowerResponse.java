// Stand-in for the Bluetooth SDK cn.jalsavel.lockprotocol's battery response (not served by any registry).
package cn.jalsavel.lockprotocol;

public class LockCommGetPowerResponse extends LockCommResponse {
    private final int power;

    LockCommGetPowerResponse(int power) {
        super(0, new byte[0]);
        this.power = power;
    }

    /** Battery in percent. */
    public int getPower() {
        return power;
    }
}
