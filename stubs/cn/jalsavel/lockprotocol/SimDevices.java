// Stand-in for the locks and gateways that the Bluetooth SDK (cn.jalsavel.lockprotocol, not served by any registry)
// talks to: one simulated lock and one simulated gateway per MAC, each keeping its state. Seeded on first use from
// the "locks", "gateways" and "wifiNetworks" sections of the data file (path relative to the working directory,
// system property pms.data, default stubs/pms-data.json). Tests and the stand-in server may look devices up,
// change their fields, register new ones, or reload() the seed.
package cn.jalsavel.lockprotocol;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import cn.jalsavel.lockprotocol.LockCommGetGwNetStateResponse.WifiStatusEnum;
import cn.jalsavel.lockprotocol.LockCommGetStatusResponse.KeyExType;

public final class SimDevices {
    private static final Map<String, Lock> locks = new HashMap<>();
    private static final Map<String, Gateway> gateways = new HashMap<>();
    /** WiFi networks in reach of the gateways: SSID to password. */
    public static final Map<String, String> wifiNetworks = new HashMap<>();
    private static boolean loaded;

    private SimDevices() {
    }

    public static synchronized Lock lock(String mac) {
        load();
        return locks.get(String.valueOf(mac).toUpperCase());
    }

    public static synchronized Gateway gateway(String mac) {
        load();
        return gateways.get(String.valueOf(mac).toUpperCase());
    }

    public static synchronized Lock register(Lock lock) {
        load();
        locks.put(lock.mac, lock);
        return lock;
    }

    public static synchronized Gateway register(Gateway gateway) {
        load();
        gateways.put(gateway.mac, gateway);
        return gateway;
    }

    /** Forgets every device and every change; the seed file is read again on the next look-up. */
    public static synchronized void reload() {
        locks.clear();
        gateways.clear();
        wifiNetworks.clear();
        loaded = false;
    }

    private static void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        Path file = Paths.get(System.getProperty("pms.data", "stubs/pms-data.json"));
        if (!Files.exists(file)) {
            return;
        }
        try {
            JSONObject data = JSON.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            JSONArray list = data.getJSONArray("locks");
            for (int i = 0; list != null && i < list.size(); i++) {
                Lock lock = new Lock(list.getJSONObject(i));
                locks.put(lock.mac, lock);
            }
            list = data.getJSONArray("gateways");
            for (int i = 0; list != null && i < list.size(); i++) {
                Gateway gateway = new Gateway(list.getJSONObject(i));
                gateways.put(gateway.mac, gateway);
            }
            JSONObject wifi = data.getJSONObject("wifiNetworks");
            if (wifi != null) {
                for (String ssid : wifi.keySet()) {
                    wifiNetworks.put(ssid, wifi.getString(ssid));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + file.toAbsolutePath(), e);
        }
    }

    /** A simulated lock. Commands run while holding its monitor. */
    public static class Lock {
        public final String mac;
        /** Advertised BLE name (the app lists names containing "ZK:"). */
        public String name;
        public int battery = 100;
        public String firmware = "ZK-L1 V3.2.1";
        /** Lock clock minus real time, in milliseconds. */
        public long clockOffset;
        public KeyExType keyExType = KeyExType.ECDH;
        /** True while the reset button has been held: only then is a security key accepted. */
        public boolean reset;
        public String securityKey = "";
        /** Password to the end of its validity ("" = no end). */
        public final Map<String, String> passwords = new LinkedHashMap<>();
        /** Key ids the lock no longer accepts (set by DKEY). */
        public List<String> pins = new ArrayList<>();
        /** Opens left per key id, for keys with a limited count. */
        public final Map<String, Integer> opensLeft = new HashMap<>();
        /** Log list: index to record bytes (UTF-8 text "index lock-time op detail"). */
        public final TreeMap<Long, byte[]> logs = new TreeMap<>();

        public Lock(String mac) {
            this.mac = mac.toUpperCase();
            this.name = "ZK:" + this.mac.replace(":", "");
        }

        Lock(JSONObject j) {
            this(j.getString("mac"));
            if (j.containsKey("name")) name = j.getString("name");
            if (j.containsKey("battery")) battery = j.getIntValue("battery");
            if (j.containsKey("firmware")) firmware = j.getString("firmware");
            clockOffset = j.getLongValue("clockOffsetSeconds") * 1000;
            if (j.containsKey("keyExType")) keyExType = KeyExType.valueOf(j.getString("keyExType"));
            reset = j.getBooleanValue("reset");
            if (j.containsKey("securityKey")) securityKey = j.getString("securityKey");
            JSONObject pwds = j.getJSONObject("passwords");
            if (pwds != null) {
                for (String pwd : pwds.keySet()) {
                    passwords.put(pwd, pwds.getString(pwd));
                }
            }
            if (j.containsKey("pins")) pins = j.getJSONArray("pins").toJavaList(String.class);
            JSONArray list = j.getJSONArray("logs");
            for (int i = 0; list != null && i < list.size(); i++) {
                JSONObject log = list.getJSONObject(i);
                String text = log.getLong("idx") + " " + log.getString("text");
                logs.put(log.getLong("idx"), text.getBytes(StandardCharsets.UTF_8));
            }
        }

        public Date now() {
            return new Date(System.currentTimeMillis() + clockOffset);
        }

        public String nowText() {
            return BriefDate.fromNature(now()).toString();
        }

        /** Appends a log record after the last index. */
        public void log(String text) {
            long idx = logs.isEmpty() ? 1 : logs.lastKey() + 1;
            logs.put(idx, (idx + " " + nowText() + " " + text).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A simulated gateway. */
    public static class Gateway {
        public final String mac;
        public String name = "ZKBGW1";
        public String deviceName;
        /** "" marks old firmware. */
        public String firmware = "GW1.0.3";
        /** WiFi profile; a null or empty SSID means none. */
        public String ssid;
        public String password;
        public WifiStatusEnum netState = WifiStatusEnum.WIFI_NOT_SET;

        public Gateway(String mac) {
            this.mac = mac.toUpperCase();
            this.deviceName = this.mac;
        }

        Gateway(JSONObject j) {
            this(j.getString("mac"));
            if (j.containsKey("name")) name = j.getString("name");
            if (j.containsKey("deviceName")) deviceName = j.getString("deviceName");
            if (j.containsKey("firmware")) firmware = j.getString("firmware");
            ssid = j.getString("ssid");
            password = j.getString("password");
            if (j.containsKey("netState")) netState = WifiStatusEnum.valueOf(j.getString("netState"));
        }

        /** Restarts with the stored WiFi profile: the net state follows from the networks in reach. */
        public void reboot() {
            String wanted = ssid == null ? null : wifiNetworks.get(ssid);
            if (ssid == null || ssid.isEmpty()) {
                netState = WifiStatusEnum.WIFI_NOT_SET;
            } else if (wanted != null && wanted.equals(password)) {
                netState = WifiStatusEnum.SERVER_CONNECT_SUCC;
            } else {
                netState = WifiStatusEnum.WIFI_CONNECT_FAIL;
            }
        }

        /**
         * BLE scan record: flags, complete local name, and manufacturer data (company 0xFFFF) whose one byte is the
         * net state's ordinal. BLEAdGwData.parse reads it back.
         */
        public byte[] advertisement() {
            byte[] n = name.getBytes(StandardCharsets.UTF_8);
            byte[] ad = new byte[3 + 2 + n.length + 5];
            ad[0] = 2;
            ad[1] = 0x01;
            ad[2] = 0x06;
            ad[3] = (byte) (n.length + 1);
            ad[4] = 0x09;
            System.arraycopy(n, 0, ad, 5, n.length);
            int i = 5 + n.length;
            ad[i] = 4;
            ad[i + 1] = (byte) 0xFF;
            ad[i + 2] = (byte) 0xFF;
            ad[i + 3] = (byte) 0xFF;
            ad[i + 4] = (byte) netState.ordinal();
            return ad;
        }
    }
}
