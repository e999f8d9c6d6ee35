// Stand-in for the lock command format of the Bluetooth SDK cn.jalsavel.lockprotocol (not served by any registry).
//
// The server hands the app a command text: a 48-character header (the first 48 hex digits of the SHA-256 of the
// payload; the app skips it) followed by the standard base64 of the payload. The app passes the decoded payload
// bytes to LockCommOpen, LockCommSyncTime, LockCommSyncPwd, LockCommSyncPINs or LockCommExchangeSecurityKey.
// The payload is UTF-8 JSON: {"op": ..., "mac": "C0:11:22:33:44:01", ...op values}; optional "start"/"end"
// ("yyyy-MM-dd HH:mm:ss", BriefDate text) bound when the lock (by its own clock) accepts the command.
//   OPEN  (LockCommOpen)        "id" key id, "count" opens allowed (0 or absent = unlimited)
//   TIME  (LockCommSyncTime)    no values: the lock takes the time the app sends
//   SPWD  (LockCommSyncPwd)     "pwd" the password, "pwdEnd" end of its validity (optional)
//   DPWD  (LockCommSyncPwd)     "pwd" the password to remove
//   EPWD  (LockCommSyncPwd)     no values: removes every password
//   DKEY  (LockCommSyncPINs)    "pins" list of key ids the lock refuses from now on (replaces the list)
//   KEY   (LockCommExchangeSecurityKey) "key" the security key (the type byte must be 2 for ECDH locks, else 1)
// Result codes: 0 done; 1 bad command (not a payload, or an op this command does not carry, or a wrong key type);
// 2 command for another lock; 3 outside its start/end; 4 no opens left; 5 key revoked (DKEY); 7 (key exchange
// only) the lock is not in reset mode.
// Every response's getCmdCipher() (and LockCommExchangeKeyResponse.getLockCmd()) is the lock's echo: the UTF-8
// JSON of the payload plus "mac", "ret" (the result code) and "lockTime" (and "remain" for OPEN); the app sends it
// to the server as hex (execLockCmdRet, retInfo), readable with readEcho.
package cn.jalsavel.lockprotocol;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

public final class LockCommands {
    private LockCommands() {
    }

    /** The full command text for the lock with this MAC. */
    public static String issue(String mac, String op, Map<String, Object> values) {
        JSONObject p = new JSONObject();
        if (values != null) {
            p.putAll(values);
        }
        p.put("op", op);
        p.put("mac", mac.toUpperCase());
        byte[] payload = p.toJSONString().getBytes(StandardCharsets.UTF_8);
        try {
            String header = BitConverter.toHexString(MessageDigest.getInstance("SHA-256").digest(payload), "");
            return header.substring(0, 48) + Base64.getEncoder().encodeToString(payload);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads a lock's echo sent back as hex. */
    public static JSONObject readEcho(String hex) {
        return JSON.parseObject(new String(BitConverter.fromHexString(hex), StandardCharsets.UTF_8));
    }

    static JSONObject parse(byte[] cmd) {
        try {
            return JSON.parseObject(new String(cmd, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    /** 0 when the lock accepts the payload for one of the ops, else the refusal code. */
    static byte check(SimDevices.Lock lock, JSONObject p, String... ops) {
        if (p == null || !Arrays.asList(ops).contains(p.getString("op"))) {
            return 1;
        }
        if (!lock.mac.equalsIgnoreCase(p.getString("mac"))) {
            return 2;
        }
        String now = lock.nowText();
        String start = p.getString("start");
        String end = p.getString("end");
        if (start != null && now.compareTo(start) < 0 || end != null && now.compareTo(end) > 0) {
            return 3;
        }
        return 0;
    }

    static byte[] echo(SimDevices.Lock lock, JSONObject p, int code) {
        JSONObject e = p == null ? new JSONObject() : (JSONObject) p.clone();
        e.put("mac", lock.mac);
        e.put("ret", code);
        e.put("lockTime", lock.nowText());
        return e.toJSONString().getBytes(StandardCharsets.UTF_8);
    }
}
