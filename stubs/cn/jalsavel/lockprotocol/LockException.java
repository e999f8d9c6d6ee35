// Stand-in for the Bluetooth SDK cn.jalsavel.lockprotocol's error (not served by any registry): unchecked.
package cn.jalsavel.lockprotocol;

public class LockException extends RuntimeException {
    public LockException(String message) {
        super(message);
    }
}
