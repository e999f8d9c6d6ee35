// Stand-in for the Bluetooth SDK cn.jalsavel.lockprotocol's gateway net state (not served by any registry).
package cn.jalsavel.lockprotocol;

public class LockCommGetGwNetStateResponse {
    public enum WifiStatusEnum {
        WIFI_NOT_SET, WIFI_CONNECT_FAIL, SERVER_CONNECT_FAIL, SERVER_CONNECT_SUCC
    }
}
