// Stand-in for the PMS server's data: the whole data file (system property pms.data, default stubs/pms-data.json,
// relative to the working directory) held in memory as one JSON object and changed by the ops. The server's
// sections are "users" and "properties" (and what area helpers add); "locks", "gateways" and "wifiNetworks" belong
// to the simulated devices (cn.jalsavel.lockprotocol.SimDevices). Records made at run time go to lists created on
// first use (list(name)): "sendRecords" (keys issued, with gainCode), "taskReports", "logUploads", "sheets".
// Times are kept as "yyyy-MM-dd HH:mm:ss", the text of cn.jalsavel.lockprotocol.BriefDate, which the app compares.
package pms;

import cn.jalsavel.lockprotocol.BriefDate;
import cn.jalsavel.lockprotocol.LockCommands;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PmsState {
    /** Lock fields every property and room answers with; a unit leaves out those it keeps at these values. */
    static final JSONObject LOCK_DEFAULTS = JSON.parseObject("{\"mac\":\"\",\"logidx\":\"0\",\"ltype\":\"\","
            + "\"status\":1,\"bleKeyNum\":0,\"battery\":100,\"rssi\":-60,\"pwdNum\":0,\"firmwarever\":\"\","
            + "\"maxDnNum\":0,\"DnOpen\":false,\"dnNum\":0,\"nfcState\":0}");

    public final JSONObject data;
    /** Issued tokens: token to userId. */
    final Map<String, String> tokens = new HashMap<>();
    private int nextId = 5000;

    public PmsState() {
        this(Paths.get(System.getProperty("pms.data", "stubs/pms-data.json")));
    }

    public PmsState(Path file) {
        try {
            data = JSON.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + file.toAbsolutePath(), e);
        }
    }

    /** A list in the data, created empty on first use. */
    public JSONArray list(String name) {
        if (data.getJSONArray(name) == null) data.put(name, new JSONArray());
        return data.getJSONArray(name);
    }

    public String newId() {
        return String.valueOf(nextId++);
    }

    // ---- users and tokens

    public JSONObject userByName(String name) {
        for (JSONObject u : objects(list("users"))) if (u.getString("username").equals(name)) return u;
        return null;
    }

    public JSONObject userById(String userId) {
        for (JSONObject u : objects(list("users"))) if (u.getString("userId").equals(userId)) return u;
        return null;
    }

    /** The user holding this token, or null when the token was not issued to that user (or has expired). */
    public JSONObject user(String userId, String token) {
        return userId != null && userId.equals(tokens.get(token)) ? userById(userId) : null;
    }

    public String issueToken(String userId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, userId);
        return token;
    }

    /** Makes every issued token unknown: the next request with one gets 410. */
    public synchronized void expireTokens() {
        tokens.clear();
    }

    // ---- properties, rooms and their locks

    /** The properties this user sees (its "properties" map: propertyId to isAdmin), in the data's order. */
    public List<JSONObject> properties(JSONObject user) {
        List<JSONObject> r = new ArrayList<>();
        for (JSONObject p : objects(list("properties")))
            if (user.getJSONObject("properties").containsKey(p.getString("propertyId"))) r.add(p);
        return r;
    }

    public JSONObject property(String propertyId) {
        for (JSONObject p : objects(list("properties"))) if (p.getString("propertyId").equals(propertyId)) return p;
        return null;
    }

    /** The property or room with this id (the app's "number" of a lock unit). */
    public JSONObject unit(String id) {
        for (JSONObject p : objects(list("properties"))) {
            if (p.getString("propertyId").equals(id)) return p;
            for (JSONObject r : rooms(p)) if (r.getString("roomId").equals(id)) return r;
        }
        return null;
    }

    /** The property a unit (property or room) belongs to. */
    public JSONObject propertyOf(JSONObject unit) {
        for (JSONObject p : objects(list("properties")))
            if (p == unit || rooms(p).contains(unit)) return p;
        return null;
    }

    /**
     * The property or room whose lock has this MAC (any case, with or without separators), first among the
     * properties of this user (a lock may serve two companies' properties).
     */
    public JSONObject unitByMac(String mac, String userId) {
        JSONObject u = userById(userId);
        List<JSONObject> props = u == null ? new ArrayList<>() : properties(u);
        props.addAll(objects(list("properties")));
        for (JSONObject p : props) {
            if (sameMac(p.getString("mac"), mac)) return p;
            for (JSONObject r : rooms(p)) if (sameMac(r.getString("mac"), mac)) return r;
        }
        return null;
    }

    public static boolean sameMac(String a, String b) {
        return a != null && b != null && !a.isEmpty() && macDigits(a).equals(macDigits(b));
    }

    static String macDigits(String mac) {
        return mac.replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
    }

    public static List<JSONObject> rooms(JSONObject property) {
        return objects(property.getJSONArray("rooms"));
    }

    public static List<JSONObject> tasks(JSONObject unit) {
        if (unit.getJSONArray("tasks") == null) unit.put("tasks", new JSONArray());
        return objects(unit.getJSONArray("tasks"));
    }

    /** The task with this id and the unit holding it, or null. */
    public JSONObject[] task(String taskId) {
        for (JSONObject p : objects(list("properties"))) {
            for (JSONObject t : tasks(p)) if (t.getString("taskId").equals(taskId)) return new JSONObject[]{t, p};
            for (JSONObject r : rooms(p))
                for (JSONObject t : tasks(r)) if (t.getString("taskId").equals(taskId)) return new JSONObject[]{t, r};
        }
        return null;
    }

    /** A lock field of a unit, or its default. */
    public static Object lockField(JSONObject unit, String name) {
        return unit.containsKey(name) ? unit.get(name) : LOCK_DEFAULTS.get(name);
    }

    // ---- answers

    /** A property as the lists and YGetLodgeunitInfo answer it, for this user (isAdmin from the user's map). */
    public JSONObject propertyReply(JSONObject property, JSONObject user) {
        JSONObject r = unitReply(property);
        r.put("propertyId", property.getString("propertyId"));
        r.put("propertyNumber", property.getString("propertyNumber"));
        r.put("propertyAddress", property.getString("propertyAddress"));
        r.put("isAdmin", user.getJSONObject("properties").getIntValue(property.getString("propertyId")));
        if (property.containsKey("hasHall")) r.put("hasHall", property.get("hasHall"));
        JSONArray rooms = new JSONArray();
        for (JSONObject room : rooms(property)) {
            JSONObject o = unitReply(room);
            o.put("roomId", room.getString("roomId"));
            o.put("roomNumber", room.getString("roomNumber"));
            rooms.add(o);
        }
        r.put("rooms", rooms);
        return r;
    }

    private JSONObject unitReply(JSONObject unit) {
        JSONObject r = new JSONObject(true);
        for (String k : LOCK_DEFAULTS.keySet()) r.put(k, lockField(unit, k));
        r.put("logidx", String.valueOf(r.get("logidx")));
        JSONArray tasks = new JSONArray();
        for (JSONObject t : tasks(unit)) tasks.add(taskReply(t, unit));
        r.put("tasks", tasks);
        r.put("lemeters", unit.containsKey("lemeters") ? unit.get("lemeters") : new JSONArray());
        r.put("sdetectors", unit.containsKey("sdetectors") ? unit.get("sdetectors") : new JSONArray());
        return r;
    }

    /** A task with its lock command (for OPEN, TIME, SPWD, DPWD, EPWD, DKEY) built for the unit's lock. */
    public JSONObject taskReply(JSONObject task, JSONObject unit) {
        JSONObject r = new JSONObject(true);
        for (String k : new String[]{"taskId", "opType", "startTime", "endTime", "useNum", "pwd", "sheetId"})
            if (task.containsKey(k)) r.put(k, task.get(k));
        String op = task.getString("opType");
        String mac = unit.getString("mac");
        if (mac == null || mac.isEmpty() || !" OPEN TIME SPWD DPWD EPWD DKEY ".contains(" " + op + " ")) return r;
        Map<String, Object> v = new HashMap<>();
        if (!op.equals("TIME")) {
            v.put("start", task.getString("startTime"));
            v.put("end", task.getString("endTime"));
        }
        if (op.equals("OPEN")) {
            v.put("id", "T" + task.getString("taskId"));
            v.put("count", task.getIntValue("useNum"));
        }
        if (op.equals("SPWD") || op.equals("DPWD")) v.put("pwd", task.getString("pwd"));
        if (op.equals("SPWD") && task.containsKey("pwdEnd")) v.put("pwdEnd", task.getString("pwdEnd"));
        if (op.equals("DKEY")) v.put("pins", revokedKeys(mac));
        r.put("cmd", LockCommands.issue(mac, op, v));
        return r;
    }

    /** Key ids no longer valid on this lock: the deleted send records for it. */
    public List<String> revokedKeys(String mac) {
        List<String> ids = new ArrayList<>();
        for (JSONObject s : objects(list("sendRecords")))
            if (s.getBooleanValue("deleted") && sameMac(s.getString("mac"), mac)) ids.add(s.getString("keyid"));
        return ids;
    }

    // ---- times

    public static String now() {
        return time(new Date());
    }

    public static String time(Date d) {
        return BriefDate.fromNature(d).toString();
    }

    /** A date the app sends ("yyyy-MM-dd HH:mm", MyUtil.getTime) as BriefDate text. */
    public static String appTime(String s) {
        return s == null || s.length() != 16 ? s : s + ":00";
    }

    @SuppressWarnings("unchecked")
    static List<JSONObject> objects(JSONArray a) {
        List<JSONObject> r = new ArrayList<>();
        if (a != null) for (Object o : a) r.add((JSONObject) o);
        return r;
    }
}
