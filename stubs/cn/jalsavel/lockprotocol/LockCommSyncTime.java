// Stand-in for the Bluetooth SDK cn.jalsavel.lockprotocol's time command (not served by any registry): with a TIME
// payload the lock sets its clock to the given time; with an empty payload (or no time) it only reports its time.
package cn.jalsavel.lockprotocol;

import com.alibaba.fastjson.JSONObject;

public class LockCommSyncTime extends LockCommand {
    private final BriefDate time;
    private final byte[] cmd;

    public LockCommSyncTime() {
        this(null, new byte[0]);
    }

    public LockCommSyncTime(BriefDate time, byte[] cmd) {
        this.time = time;
        this.cmd = cmd;
    }

    @Override
    LockCommResponse run(SimDevices.Lock lock) {
        JSONObject p = null;
        byte code = 0;
        if (cmd.length > 0) {
            p = LockCommands.parse(cmd);
            code = LockCommands.check(lock, p, "TIME");
            if (code == 0 && time != null) {
                lock.clockOffset = time.date.getTime() - System.currentTimeMillis();
                lock.log("TIME");
            }
        }
        return new LockCommSyncTimeResponse(code, LockCommands.echo(lock, p, code), lock.now());
    }
}
