// Stand-in for the Bluetooth SDK cn.jalsavel.lockprotocol's key exchange (not served by any registry): only a lock in
// reset mode takes a KEY payload (status 7 otherwise); it then keeps the key and leaves reset mode.
package cn.jalsavel.lockprotocol;

import com.alibaba.fastjson.JSONObject;

public class LockCommExchangeSecurityKey extends LockCommand {
    private final byte type;
    private final byte[] key;

    public LockCommExchangeSecurityKey(byte type, byte[] key) {
        this.type = type;
        this.key = key;
    }

    @Override
    LockCommResponse run(SimDevices.Lock lock) {
        if (!lock.reset) {
            return new LockCommExchangeKeyResponse(7, new byte[0]);
        }
        JSONObject p = LockCommands.parse(key);
        byte code = LockCommands.check(lock, p, "KEY");
        if (code == 0 && type != (lock.keyExType == LockCommGetStatusResponse.KeyExType.ECDH ? 2 : 1)) {
            code = 1;
        }
        if (code == 0) {
            lock.securityKey = p.getString("key");
            lock.reset = false;
            lock.log("KEY");
        }
        return new LockCommExchangeKeyResponse(code, LockCommands.echo(lock, p, code));
    }
}
