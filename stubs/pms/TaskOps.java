// Stand-in for the PMS server's property and task ops: the property lists (YTaskListV2, YTaskList), one property
// with its rooms and tasks (YGetLodgeunitInfo), task reports (YTaskSuc), the reset chain (YGetShareKey,
// YShareKeyEffect, YClearPwd), lock log upload (YUpLogs: a record's text starts with its index, and the unit's logidx
// becomes the highest index received) and key issue (YGetBleKey).
package pms;

import cn.jalsavel.lockprotocol.BitConverter;
import cn.jalsavel.lockprotocol.LockCommands;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class TaskOps {
    static void register(PmsServer s) {
        PmsState st = s.state;
        s.op("YTaskListV2", p -> list(st, p, p.get("searchContent")));
        s.op("YTaskList", p -> list(st, p, null));
        s.op("YGetLodgeunitInfo", p -> {
            JSONObject u = st.userById(p.get("userId"));
            JSONObject prop = st.property(p.get("lodgeunitId"));
            if (prop == null || !st.properties(u).contains(prop)) return PmsServer.fail(400, "没有该物业的权限");
            return PmsServer.ok(st.propertyReply(prop, u));
        });
        s.op("YTaskSuc", p -> {
            JSONObject[] tu = st.task(p.get("taskId"));
            boolean reported = false;
            for (JSONObject r : PmsState.objects(st.list("taskReports")))
                reported |= r.getString("taskId").equals(p.get("taskId"));
            if (tu == null && !reported) return PmsServer.fail(400, "任务不存在");
            JSONObject rec = new JSONObject(new HashMap<>(p));
            rec.remove("token");
            rec.put("reportTime", PmsState.now());
            st.list("taskReports").add(rec);
            JSONArray info = JSON.parseArray(p.get("opInfo"));
            JSONObject last = info == null || info.isEmpty() ? new JSONObject() : info.getJSONObject(info.size() - 1);
            if (tu != null && "200".equals(last.getString("ret"))) finish(tu[0], tu[1], last.getString("execLockCmdRet"));
            return PmsServer.ok(null);
        });
        s.op("YGetShareKey", p -> {
            JSONObject unit = st.unitByMac(p.get("mac"), p.get("userId"));
            if (unit == null) return PmsServer.fail(400, "门锁不存在");
            String key = UUID.randomUUID().toString().replace("-", "");
            Map<String, Object> v = new HashMap<>();
            v.put("key", key);
            JSONObject sheet = sheet(st, "KEY", unit, p.get("taskId"));
            sheet.put("key", key);
            sheet.put("skType", p.get("skType"));
            JSONObject d = new JSONObject(true);
            d.put("sheetId", sheet.getString("sheetId"));
            d.put("sharedKey", LockCommands.issue(unit.getString("mac"), "KEY", v));
            return PmsServer.ok(d);
        });
        s.op("YShareKeyEffect", p -> {
            JSONObject sheet = null;
            for (JSONObject o : PmsState.objects(st.list("sheets")))
                if (o.getString("sheetId").equals(p.get("sheetId")) && o.getString("kind").equals("KEY")) sheet = o;
            if (sheet == null) return PmsServer.fail(400, "单据不存在");
            JSONObject echo;
            try {
                echo = LockCommands.readEcho(p.get("retInfo"));
            } catch (RuntimeException e) {
                echo = null;
            }
            if (echo == null || echo.getIntValue("ret") != 0 || !sheet.getString("key").equals(echo.getString("key")))
                return PmsServer.fail(400, "密钥交换结果无效");
            sheet.put("effective", true);
            st.unitByMac(sheet.getString("mac"), p.get("userId")).put("securityKey", sheet.getString("key"));
            return PmsServer.ok(null);
        });
        s.op("YClearPwd", p -> {
            JSONObject unit = st.unitByMac(p.get("mac"), p.get("userId"));
            if (unit == null) return PmsServer.fail(400, "门锁不存在");
            JSONObject d = new JSONObject(true);
            d.put("sheetId", sheet(st, "EPWD", unit, p.get("taskId")).getString("sheetId"));
            d.put("clearPwdCmd", LockCommands.issue(unit.getString("mac"), "EPWD", null));
            return PmsServer.ok(d);
        });
        s.op("YUpLogs", p -> {
            JSONObject unit = st.unitByMac(p.get("mac"), p.get("userId"));
            if (unit == null) return PmsServer.fail(400, "门锁不存在");
            JSONObject rec = new JSONObject(new HashMap<>(p));
            rec.remove("token");
            rec.put("logs", JSON.parseArray(p.get("logs")));
            st.list("logUploads").add(rec);
            long idx = Long.parseLong(String.valueOf(PmsState.lockField(unit, "logidx")));
            for (Object log : rec.getJSONArray("logs")) {
                String text = new String(BitConverter.fromHexString((String) log), StandardCharsets.UTF_8);
                idx = Math.max(idx, Long.parseLong(text.split(" ")[0]));
            }
            unit.put("logidx", idx);
            unit.put("battery", Integer.parseInt(p.get("quantity")));
            unit.put("firmwarever", p.get("romversion"));
            unit.put("pwdNum", Integer.parseInt(p.get("pwdNum")));
            JSONObject[] tu = p.get("taskId") == null ? null : st.task(p.get("taskId"));
            if (tu != null && tu[0].getString("opType").equals("SLOG")) tu[1].getJSONArray("tasks").remove(tu[0]);
            return PmsServer.ok(null);
        });
        s.op("YGetBleKey", p -> {
            JSONObject unit = st.unit(p.get("number"));
            if (unit == null) return PmsServer.fail(400, "房间不存在");
            if (unit.getString("mac") == null || unit.getString("mac").isEmpty())
                return PmsServer.fail(400, "该房间未绑定门锁");
            boolean inner = "1".equals(p.get("isInner"));
            JSONObject assignee = inner ? st.userById(p.get("assignUserId")) : null;
            if (inner && assignee == null) return PmsServer.fail(400, "指派人员不存在");
            JSONObject prop = st.propertyOf(unit);
            String id = st.newId();
            JSONObject r = new JSONObject(true);
            r.put("taskId", id);
            r.put("sheetId", st.newId());
            r.put("keyid", "K" + id);
            r.put("opType", "OPEN");
            r.put("number", p.get("number"));
            r.put("propertyId", prop.getString("propertyId"));
            r.put("roomId", unit == prop ? "" : unit.getString("roomId"));
            r.put("mac", unit.getString("mac"));
            r.put("startTime", PmsState.appTime(p.get("startDate")));
            r.put("endTime", PmsState.appTime(p.get("endDate")));
            r.put("usenum", Integer.parseInt(p.get("openNum")));
            r.put("isInner", inner ? 1 : 0);
            r.put("isNowOpen", "1".equals(p.get("isNowOpen")) ? 1 : 0);
            r.put("assignUserId", inner ? p.get("assignUserId") : "");
            r.put("userName", inner ? assignee.getString("realName") : p.get("outerUserName"));
            r.put("phone", inner ? "" : p.get("phone"));
            r.put("senderId", p.get("userId"));
            r.put("createTime", PmsState.now());
            r.put("gainCode", inner ? "" : gainCode(st));
            r.put("key", key(r, r.getString("endTime")));
            r.put("keyStartTime", r.getString("startTime"));
            r.put("keyEndTime", r.getString("endTime"));
            st.list("sendRecords").add(r);
            JSONObject d = new JSONObject(true);
            for (String k : new String[]{"taskId", "sheetId", "keyid", "key", "gainCode"}) d.put(k, r.get(k));
            d.put("starttime", r.getString("startTime"));
            d.put("endtime", r.getString("endTime"));
            return PmsServer.ok(d);
        });
    }

    /** The user's properties of its company, those matching `search` in number or address, paged by offset/limit. */
    private static JSONObject list(PmsState st, Map<String, String> p, String search) {
        JSONObject u = st.userById(p.get("userId"));
        JSONArray all = new JSONArray();
        for (JSONObject prop : st.properties(u)) {
            if (search == null || prop.getString("propertyNumber").contains(search)
                    || prop.getString("propertyAddress").contains(search))
                all.add(st.propertyReply(prop, u));
        }
        int offset = Integer.parseInt(p.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(p.getOrDefault("limit", "1000"));
        List<Object> page = all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size()));
        JSONObject d = new JSONObject(true);
        // The app adds totalCount to its offset and stops at 0: the count of this page.
        d.put("totalCount", page.size());
        d.put("list", new JSONArray(page));
        return PmsServer.ok(d);
    }

    /**
     * A reported success: the task leaves its unit (OPEN only once no opens are left: by the lock's echo, or, as the
     * task screens send none for OPEN, by the count of reported opens).
     */
    private static void finish(JSONObject task, JSONObject unit, String echoHex) {
        String op = task.getString("opType");
        if (op.equals("OPEN")) {
            JSONObject echo = null;
            try {
                echo = LockCommands.readEcho(echoHex);
            } catch (RuntimeException e) {
                // no lock echo
            }
            task.put("opened", task.getIntValue("opened") + 1);
            int left = echo != null ? echo.getIntValue("remain") : task.getIntValue("useNum") - task.getIntValue("opened");
            if (task.getIntValue("useNum") == 0 || left > 0) return;
        }
        int pwdNum = ((Number) PmsState.lockField(unit, "pwdNum")).intValue();
        if (op.equals("SPWD")) unit.put("pwdNum", pwdNum + 1);
        if (op.equals("DPWD")) unit.put("pwdNum", Math.max(0, pwdNum - 1));
        if (op.equals("EPWD") || op.equals("RSET")) unit.put("pwdNum", 0);
        unit.getJSONArray("tasks").remove(task);
    }

    private static JSONObject sheet(PmsState st, String kind, JSONObject unit, String taskId) {
        JSONObject sheet = new JSONObject(true);
        sheet.put("sheetId", st.newId());
        sheet.put("kind", kind);
        sheet.put("mac", unit.getString("mac"));
        sheet.put("taskId", taskId);
        sheet.put("time", PmsState.now());
        st.list("sheets").add(sheet);
        return sheet;
    }

    /** An open key for a send record, valid from its start to `end`. */
    static String key(JSONObject rec, String end) {
        Map<String, Object> v = new HashMap<>();
        v.put("id", rec.getString("keyid"));
        v.put("count", rec.getIntValue("usenum"));
        v.put("start", rec.getString("startTime"));
        v.put("end", end);
        return LockCommands.issue(rec.getString("mac"), "OPEN", v);
    }

    private static String gainCode(PmsState st) {
        while (true) {
            String c = String.valueOf(100000 + (int) (Math.random() * 900000));
            boolean used = false;
            for (JSONObject r : PmsState.objects(st.list("sendRecords"))) used |= c.equals(r.getString("gainCode"));
            if (!used) return c;
        }
    }
}
