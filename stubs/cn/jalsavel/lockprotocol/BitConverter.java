// Stand-in for the Bluetooth SDK cn.jalsavel.lockprotocol's hex helper (not served by any registry).
package cn.jalsavel.lockprotocol;

public final class BitConverter {
    private BitConverter() {
    }

    public static byte[] fromHexString(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    public static String toHexString(byte[] bytes, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            sb.append(i == 0 ? "" : separator).append(String.format("%02X", bytes[i]));
        }
        return sb.toString();
    }

    public static String toHexString(byte[] bytes) {
        return toHexString(bytes, "");
    }
}
