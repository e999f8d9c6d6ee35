// Stand-in for the Bluetooth SDK cn.jalsavel.lockprotocol's password command (not served by any registry): payload op
// SPWD adds a password, DPWD removes one, EPWD removes all (see LockCommands).
package cn.jalsavel.lockprotocol;

import com.alibaba.fastjson.JSONObject;

public class LockCommSyncPwd extends LockCommand {
    private final byte[] cmd;

    public LockCommSyncPwd(byte[] cmd) {
        this.cmd = cmd;
    }

    @Override
    LockCommResponse run(SimDevices.Lock lock) {
        JSONObject p = LockCommands.parse(cmd);
        byte code = LockCommands.check(lock, p, "SPWD", "DPWD", "EPWD");
        if (code == 0) {
            String op = p.getString("op");
            String pwd = p.getString("pwd");
            if (op.equals("SPWD")) {
                lock.passwords.put(pwd, p.containsKey("pwdEnd") ? p.getString("pwdEnd") : "");
            } else if (op.equals("DPWD")) {
                lock.passwords.remove(pwd);
            } else {
                lock.passwords.clear();
            }
            lock.log(op + (pwd == null ? "" : " " + pwd));
        }
        return new LockCommSyncPwdResponse(code, LockCommands.echo(lock, p, code));
    }
}
