// Stand-in for the Bluetooth SDK cn.jalsavel.lockprotocol's open command (not served by any registry): payload op OPEN
// (see LockCommands); a key with a count opens that many times, kept per key id by the lock.
package cn.jalsavel.lockprotocol;

import com.alibaba.fastjson.JSONObject;

public class LockCommOpen extends LockCommand {
    private final byte[] cmd;

    public LockCommOpen(byte[] deviceId, byte[] cmd) {
        this.cmd = cmd;
    }

    @Override
    LockCommResponse run(SimDevices.Lock lock) {
        JSONObject p = LockCommands.parse(cmd);
        byte code = LockCommands.check(lock, p, "OPEN");
        int left = -1;
        if (code == 0) {
            String id = p.getString("id");
            int count = p.getIntValue("count");
            if (lock.pins.contains(id)) {
                code = 5;
            } else if (count > 0) {
                Integer known = lock.opensLeft.get(id);
                left = known == null ? count : known;
                if (left == 0) {
                    code = 4;
                } else {
                    lock.opensLeft.put(id, --left);
                }
            }
            if (code == 0) {
                lock.log("OPEN " + id);
                p.put("remain", left);
            }
        }
        return new LockCommOpenResponse(code, LockCommands.echo(lock, p, code), left);
    }
}
