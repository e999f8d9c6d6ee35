// Stand-in for the Bluetooth SDK cn.jalsavel.lockprotocol's gateway advertisement reader (not served by any
// registry): the net state is the byte after company id 0xFFFF in the manufacturer-specific field.
package cn.jalsavel.lockprotocol;

public class BLEAdGwData {
    private final LockCommGetGwNetStateResponse.WifiStatusEnum netState;

    private BLEAdGwData(LockCommGetGwNetStateResponse.WifiStatusEnum netState) {
        this.netState = netState;
    }

    public static BLEAdGwData parse(String address, byte[] scanRecord) {
        LockCommGetGwNetStateResponse.WifiStatusEnum state = null;
        for (int i = 0; i + 1 < scanRecord.length && scanRecord[i] != 0; i += (scanRecord[i] & 0xFF) + 1) {
            if (scanRecord[i + 1] == (byte) 0xFF && scanRecord[i] >= 4 && i + 4 < scanRecord.length
                    && scanRecord[i + 2] == (byte) 0xFF && scanRecord[i + 3] == (byte) 0xFF) {
                state = LockCommGetGwNetStateResponse.WifiStatusEnum.values()[scanRecord[i + 4]];
            }
        }
        return new BLEAdGwData(state);
    }

    public LockCommGetGwNetStateResponse.WifiStatusEnum getNetState() {
        return netState;
    }
}
