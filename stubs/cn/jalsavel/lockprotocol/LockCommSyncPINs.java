// Stand-in for the Bluetooth SDK cn.jalsavel.lockprotocol's PIN command (not served by any registry): payload op DKEY
// sets the lock's list of refused key ids (see LockCommands).
package cn.jalsavel.lockprotocol;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

public class LockCommSyncPINs extends LockCommand {
    private final byte[] cmd;

    public LockCommSyncPINs(byte[] cmd) {
        this.cmd = cmd;
    }

    @Override
    LockCommResponse run(SimDevices.Lock lock) {
        JSONObject p = LockCommands.parse(cmd);
        byte code = LockCommands.check(lock, p, "DKEY");
        if (code == 0) {
            lock.pins = p.containsKey("pins") ? p.getJSONArray("pins").toJavaList(String.class)
                    : new ArrayList<String>();
            lock.log("DKEY " + lock.pins);
        }
        return new LockCommSyncPINsResponse(code, LockCommands.echo(lock, p, code));
    }
}
