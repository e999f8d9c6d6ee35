// Stand-in for the PMS server's lock management ops: company users (YGetCompanyUserList), send records of keys,
// passwords and bind tasks (YGetSendRecord, in state list "sendRecords" with the keys of TaskOps.YGetBleKey), key
// delete (YDelBleKey), one-time password (YGetOncePwd), activation code (YGetActivateCode), password sync and void
// tasks (YSyncPwd, YDelPwdTask), records of BindOps' bind tasks, lock time (YSetTime), unbind (YUnBindMac) and ID cards
// (YSyncIdcard, YGetIdcardList, YDelIdcard; a unit's list "idcards").
// A record's status follows from the state: a record with a lock task is "init" while its task is in the unit's
// task list (until YTaskSuc reports it done), a password with a void task is "canceling" until that task is done,
// then "invalid"; gateway tasks stay "new" (no gateway runs them here).
package pms;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class LockManageOps {
    static final JSONObject LABELS = JSONObject.parseObject("{\"init\":\"新建\",\"effect\":\"完成\",\"canceling\":"
            + "\"作废中\",\"invalid\":\"作废\",\"past\":\"已过期\",\"delete\":\"删除\",\"new\":\"新建\",\"cancel\":\"已取消\"}");

    static void register(PmsServer s) {
        PmsState st = s.state;
        s.op("YGetCompanyUserList", p -> {
            JSONArray list = new JSONArray();
            for (JSONObject u : PmsState.objects(st.list("users")))
                if (u.getString("code").equals(st.userById(p.get("userId")).getString("code"))) {
                    JSONObject o = new JSONObject(true);
                    o.put("nickName", u.getString("realName"));
                    o.put("userId", u.getString("userId"));
                    list.add(o);
                }
            JSONObject d = new JSONObject();
            d.put("userList", list);
            return PmsServer.ok(d);
        });
        s.op("YGetSendRecord", p -> {
            if (unit(st, p) == null) return PmsServer.fail(400, "没有该物业的权限");
            List<String> ops = List.of(p.get("opType").split(","));
            JSONArray list = new JSONArray();
            for (JSONObject r : PmsState.objects(st.list("sendRecords")))
                if (r.getString("number").equals(p.get("number")) && ops.contains(r.getString("opType")))
                    list.add(reply(st, r));
            JSONObject d = new JSONObject();
            d.put("taskList", list);
            return PmsServer.ok(d);
        });
        s.op("YDelBleKey", p -> {
            JSONObject r = record(st, p.get("taskId"));
            if (r == null || !r.getString("opType").equals("OPEN") || r.getBooleanValue("deleted"))
                return PmsServer.fail(400, "钥匙不存在");
            r.put("deleted", true);
            // the lock learns of it through a key-void task (DKEY), one pending per unit
            JSONObject unit = st.unit(r.getString("number"));
            boolean queued = false;
            for (JSONObject t : PmsState.tasks(unit)) queued |= t.getString("opType").equals("DKEY");
            if (!queued && PmsState.sameMac(unit.getString("mac"), r.getString("mac")))
                task(unit, st.newId(), st.newId(), "DKEY", r.getString("startTime"), r.getString("endTime"));
            return PmsServer.ok(null);
        });
        s.op("YGetOncePwd", p -> {
            JSONObject unit = lockUnit(st, p);
            if (unit == null) return PmsServer.fail(400, "该房间未绑定门锁");
            String day = PmsState.now().substring(0, 11);
            JSONObject r = record(st, p, unit, "OPWD", day + "00:00:00", day + "23:59:59");
            r.put("pwd", digits(6));
            outer(r, p);
            JSONObject d = new JSONObject();
            d.put("pwd", r.getString("pwd"));
            return PmsServer.ok(d);
        });
        s.op("YGetActivateCode", p -> {
            JSONObject unit = lockUnit(st, p);
            if (unit == null) return PmsServer.fail(400, "该房间未绑定门锁");
            String day = PmsState.now().substring(0, 11);
            String start = day + String.format("%02d", Integer.parseInt(p.get("hour"))) + ":00:00";
            String end = PmsState.appTime(p.get("leaveDate"));
            if (end == null || end.compareTo(start) <= 0) return PmsServer.fail(400, "失效时间不能小于生效时间");
            JSONObject r = record(st, p, unit, "ACTC", start, end);
            r.put("taskStartTime", day + "00:00:00");
            r.put("taskEndTime", day + "23:59:59");
            r.put("pwd", digits(6));
            r.put("activateCode", digits(8));
            outer(r, p);
            JSONObject d = new JSONObject();
            d.put("pwd", r.getString("pwd"));
            d.put("activateCode", r.getString("activateCode"));
            return PmsServer.ok(d);
        });
        s.op("YSyncPwd", p -> {
            JSONObject unit = lockUnit(st, p);
            if (unit == null) return PmsServer.fail(400, "该房间未绑定门锁");
            String pwd = p.containsKey("password") ? p.get("password") : digits(6);
            if (!pwd.matches("\\d{6}")) return PmsServer.fail(400, "密码必须为6位数字");
            String start = PmsState.appTime(p.get("startDate")), end = PmsState.appTime(p.get("endDate"));
            String taskStart = PmsState.appTime(p.get("taskStartDate")), taskEnd = taskEnd(p.get("taskEndDate"));
            if (end.compareTo(start) <= 0 || taskEnd.compareTo(taskStart) <= 0)
                return PmsServer.fail(400, "失效时间不能小于生效时间");
            JSONObject r = record(st, p, unit, "SPWD", start, end);
            if (!assign(st, p, r)) {
                st.list("sendRecords").remove(r);
                return PmsServer.fail(400, "指派人员不存在");
            }
            r.put("taskStartTime", taskStart);
            r.put("taskEndTime", taskEnd);
            r.put("pwd", pwd);
            outer(r, p);
            JSONObject d = taskData(r);
            d.put("pwd", pwd);
            if (!r.getBooleanValue("gw")) {
                JSONObject t = task(unit, r.getString("taskId"), r.getString("sheetId"), "SPWD", taskStart, taskEnd);
                t.put("pwd", pwd);
                t.put("pwdEnd", end);
                d.put("syncPwdCmd", st.taskReply(t, unit).getString("cmd"));
            }
            return PmsServer.ok(d);
        });
        s.op("YDelPwdTask", p -> {
            JSONObject r = record(st, p.get("taskId"));
            if (r == null || !List.of("SPWD", "ACTC").contains(r.getString("opType")))
                return PmsServer.fail(400, "密码任务不存在");
            String status = status(st, r);
            JSONObject unit = st.unit(r.getString("number"));
            if (status.equals("init")) {
                // a task not yet run is simply withdrawn
                r.put("cancelled", true);
                JSONObject[] tu = st.task(r.getString("taskId"));
                if (tu != null) tu[1].getJSONArray("tasks").remove(tu[0]);
                return PmsServer.ok(null);
            }
            if (!status.equals("effect") && !status.equals("canceling")) return PmsServer.fail(400, "该密码已失效");
            if (!PmsState.sameMac(unit.getString("mac"), r.getString("mac"))) return PmsServer.fail(400, "门锁已更换");
            boolean now = "1".equals(p.get("isNowOpen"));
            JSONObject v = record(st, r.getString("number"), p.get("userId"), unit, "DPWD", PmsState.now(), r.getString("endTime"));
            if (!assign(st, p, v)) {
                st.list("sendRecords").remove(v);
                return PmsServer.fail(400, "请选择指派人员");
            }
            JSONObject old = record(st, r.getString("voidTaskId"));
            if (old != null && status.equals("canceling")) {
                old.put("cancelled", true);
                JSONObject[] tu = st.task(old.getString("taskId"));
                if (tu != null) tu[1].getJSONArray("tasks").remove(tu[0]);
            }
            r.put("voidTaskId", v.getString("taskId"));
            v.put("pwd", r.getString("pwd"));
            v.put("usedman", r.getString("usedman"));
            v.put("taskStartTime", v.getString("startTime"));
            v.put("taskEndTime", v.getString("endTime"));
            JSONObject d = taskData(v);
            if (!v.getBooleanValue("gw")) {
                JSONObject t = task(unit, v.getString("taskId"), v.getString("sheetId"), "DPWD", v.getString("startTime"), v.getString("endTime"));
                t.put("pwd", v.getString("pwd"));
                if (now) d.put("delPwdCmd", st.taskReply(t, unit).getString("cmd"));
            }
            return PmsServer.ok(d);
        });
        s.op("YSetTime", p -> {
            JSONObject unit = lockUnit(st, p);
            if (unit == null) return PmsServer.fail(400, "该房间未绑定门锁");
            String at = p.get("controlTime");
            JSONObject t = task(unit, st.newId(), st.newId(), "TIME", at, taskEnd(at.substring(0, 16)));
            JSONObject d = new JSONObject(true);
            d.put("taskId", t.getString("taskId"));
            d.put("number", p.get("number"));
            d.put("sheetId", t.getString("sheetId"));
            d.put("opType", "TIME");
            d.put("setTimeCmd", st.taskReply(t, unit).getString("cmd"));
            return PmsServer.ok(d);
        });
        s.op("YUnBindMac", p -> {
            JSONObject unit = lockUnit(st, p);
            if (unit == null) return PmsServer.fail(400, "该房间未绑定门锁");
            unit.put("mac", "");
            // the lock's own tasks go with it
            PmsState.tasks(unit);
            unit.getJSONArray("tasks").removeIf(t -> !((JSONObject) t).getString("opType").equals("BIND"));
            return PmsServer.ok(null);
        });
        s.op("YSyncIdcard", p -> {
            JSONObject unit = lockUnit(st, p);
            if (unit == null) return PmsServer.fail(400, "该房间未绑定门锁");
            if (!Boolean.TRUE.equals(PmsState.lockField(unit, "DnOpen"))) return PmsServer.fail(400, "该锁不支持身份证开锁功能");
            int dnNum = ((Number) PmsState.lockField(unit, "dnNum")).intValue();
            if (dnNum >= ((Number) PmsState.lockField(unit, "maxDnNum")).intValue())
                return PmsServer.fail(400, "因身份证钥匙已达上线，不可新增授权");
            String start = PmsState.appTime(p.get("startDate")), end = PmsState.appTime(p.get("endDate"));
            if (end.compareTo(start) <= 0) return PmsServer.fail(400, "失效时间不能小于或等于生效时间");
            for (JSONObject c : idcards(unit))
                if (c.getString("cardCode").equals(p.get("cardCode"))) return PmsServer.fail(400, "该身份证已授权");
            JSONObject c = new JSONObject(true);
            c.put("dnId", Integer.parseInt(st.newId()));
            c.put("name", p.get("userName"));
            c.put("cardCode", p.get("cardCode"));
            c.put("startTime", start);
            c.put("endTime", end);
            c.put("activate", 0);
            c.put("status", "init");
            c.put("statusName", "新建");
            c.put("remark", p.getOrDefault("remark", ""));
            unit.getJSONArray("idcards").add(c);
            unit.put("dnNum", dnNum + 1);
            return PmsServer.ok(null);
        });
        s.op("YGetIdcardList", p -> {
            JSONObject unit = unit(st, p);
            if (unit == null) return PmsServer.fail(400, "没有该物业的权限");
            List<JSONObject> all = idcards(unit);
            int from = Math.min(Integer.parseInt(p.get("offset")), all.size());
            JSONObject d = new JSONObject();
            d.put("ldnList", new JSONArray(new ArrayList<>(all.subList(from, Math.min(from + Integer.parseInt(p.get("limit")), all.size())))));
            return PmsServer.ok(d);
        });
        s.op("YDelIdcard", p -> {
            JSONObject unit = unit(st, p);
            if (unit == null) return PmsServer.fail(400, "没有该物业的权限");
            for (JSONObject c : idcards(unit))
                if (c.getString("dnId").equals(p.get("dnId"))) {
                    unit.getJSONArray("idcards").remove(c);
                    unit.put("dnNum", ((Number) PmsState.lockField(unit, "dnNum")).intValue() - 1);
                    return PmsServer.ok(null);
                }
            return PmsServer.fail(400, "授权不存在");
        });
    }

    /** The unit (property or room) `number` of a property the user sees, or null. */
    static JSONObject unit(PmsState st, Map<String, String> p) {
        JSONObject u = st.unit(p.get("number"));
        return u != null && st.properties(st.userById(p.get("userId"))).contains(st.propertyOf(u)) ? u : null;
    }

    /** As unit(), and only with a lock bound. */
    static JSONObject lockUnit(PmsState st, Map<String, String> p) {
        JSONObject u = unit(st, p);
        return u == null || String.valueOf(PmsState.lockField(u, "mac")).isEmpty() ? null : u;
    }

    static List<JSONObject> idcards(JSONObject unit) {
        if (unit.getJSONArray("idcards") == null) unit.put("idcards", new JSONArray());
        return PmsState.objects(unit.getJSONArray("idcards"));
    }

    static JSONObject record(PmsState st, String taskId) {
        for (JSONObject r : PmsState.objects(st.list("sendRecords"))) if (r.getString("taskId").equals(taskId)) return r;
        return null;
    }

    static JSONObject record(PmsState st, Map<String, String> p, JSONObject unit, String op, String start, String end) {
        return record(st, p.get("number"), p.get("userId"), unit, op, start, end);
    }

    /** A new send record for the unit `number`, listed in "sendRecords". */
    static JSONObject record(PmsState st, String number, String sender, JSONObject unit, String op, String start, String end) {
        JSONObject prop = st.propertyOf(unit);
        JSONObject r = new JSONObject(true);
        r.put("taskId", st.newId());
        r.put("sheetId", st.newId());
        r.put("opType", op);
        r.put("number", number);
        r.put("propertyId", prop.getString("propertyId"));
        r.put("roomId", unit == prop ? "" : unit.getString("roomId"));
        r.put("mac", String.valueOf(PmsState.lockField(unit, "mac")));
        r.put("startTime", start);
        r.put("endTime", end);
        r.put("senderId", sender);
        r.put("createTime", PmsState.now());
        r.put("gainCode", "");
        st.list("sendRecords").add(r);
        return r;
    }

    /** The send record of a bind task that YBindMacTask (BindOps) gave the unit. */
    static void bindRecord(PmsState st, Map<String, String> p, JSONObject unit, JSONObject t) {
        JSONObject r = record(st, p, unit, "BIND", t.getString("startTime"), t.getString("endTime"));
        for (String k : new String[]{"taskId", "sheetId", "assignUserId", "userName"}) r.put(k, t.get(k));
        r.put("taskStartTime", r.getString("startTime"));
        r.put("taskEndTime", r.getString("endTime"));
    }

    /** The record's assignee: the gateway (isGwWay=1) or a user of the sender's company; false when none. */
    static boolean assign(PmsState st, Map<String, String> p, JSONObject r) {
        boolean gw = "1".equals(p.get("isGwWay"));
        JSONObject u = st.userById(String.valueOf(p.get("assignUserId")));
        if (!gw && (u == null || !u.getString("code").equals(st.userById(p.get("userId")).getString("code")))) return false;
        r.put("gw", gw);
        r.put("assignUserId", gw ? "" : u.getString("userId"));
        r.put("userName", gw ? "网关" : u.getString("realName"));
        return true;
    }

    static void outer(JSONObject r, Map<String, String> p) {
        r.put("usedman", p.getOrDefault("outerUserName", ""));
        r.put("phone", p.getOrDefault("phone", ""));
    }

    static JSONObject task(JSONObject unit, String taskId, String sheetId, String op, String start, String end) {
        JSONObject t = new JSONObject(true);
        t.put("taskId", taskId);
        t.put("opType", op);
        t.put("sheetId", sheetId);
        t.put("startTime", start);
        t.put("endTime", end);
        PmsState.tasks(unit);
        unit.getJSONArray("tasks").add(t);
        return t;
    }

    /** A task window's end sent as "yyyy-MM-dd HH:mm": the whole minute is in it. */
    static String taskEnd(String s) {
        return s == null || s.length() != 16 ? s : s + ":59";
    }

    static JSONObject taskData(JSONObject r) {
        JSONObject d = new JSONObject(true);
        for (String k : new String[]{"taskId", "number", "sheetId", "opType"}) d.put(k, r.getString(k));
        return d;
    }

    static String status(PmsState st, JSONObject r) {
        if (r.getBooleanValue("deleted")) return "delete";
        if (r.getBooleanValue("cancelled")) return "invalid";
        String now = PmsState.now();
        boolean pending = r.getBooleanValue("gw") || List.of("SPWD", "DPWD", "BIND").contains(r.getString("opType"))
                && st.task(r.getString("taskId")) != null;
        if (pending) return r.getString("taskEndTime").compareTo(now) < 0 ? "past" : "init";
        JSONObject v = record(st, r.getString("voidTaskId"));
        if (v != null) return status(st, v).equals("init") ? "canceling" : "invalid";
        return r.getString("endTime").compareTo(now) < 0 ? "past" : "effect";
    }

    /** A record as YGetSendRecord lists it. */
    static JSONObject reply(PmsState st, JSONObject r) {
        JSONObject o = new JSONObject(true);
        for (String k : new String[]{"taskId", "userName", "opType", "sheetId", "gainCode", "createTime", "taskStartTime",
                "taskEndTime", "startTime", "endTime", "phone", "activateCode"})
            o.put(k, r.getString(k) == null ? "" : r.getString(k));
        String status = status(st, r);
        String gw = !r.getBooleanValue("gw") ? "" : r.getBooleanValue("cancelled") ? "cancel" : "new";
        JSONObject sender = st.userById(r.getString("senderId"));
        o.put("userId", r.getString("assignUserId") == null ? "" : r.getString("assignUserId"));
        o.put("usedman", r.containsKey("usedman") ? r.getString("usedman") : o.getString("userName"));
        o.put("createName", sender == null ? "" : sender.getString("realName"));
        o.put("password", r.getString("pwd") == null ? "" : r.getString("pwd"));
        o.put("isRead", r.getIntValue("isRead"));
        o.put("usenum", r.getIntValue("usenum"));
        o.put("status", status);
        o.put("gwState", gw);
        o.put("errCode", "");
        o.put("errMsg", "");
        o.put("displayStatus", gw.isEmpty() ? status : gw);
        o.put("displayStatusName", LABELS.getString(gw.isEmpty() ? status : gw));
        return o;
    }

    static String digits(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append((int) (Math.random() * 10));
        return b.toString();
    }
}
