// Stand-in for the Bluetooth SDK cn.jalsavel.lockprotocol's time-out (not served by any registry): no device
// answered. Unchecked; callers catch it before LockException.
package cn.jalsavel.lockprotocol;

public class LockTimeoutException extends LockException {
    public LockTimeoutException(String message) {
        super(message);
    }
}
