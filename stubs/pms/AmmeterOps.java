// Stand-in for the PMS server's electricity meter ops: the meters' access point name (GetEmeterApName), bind and
// unbind (YBindEmeter, YUnBindEmeter), detail and readings (YEmeterInfo), edits (YUpdateEmInfo), recharge
// (YEMeterRecharge), energy used in a period (YEmeterQuery), operation log (YEmeterOpLog), timed power-off tasks
// (YEmeterTaskList, YEmeOutageTaskEdit, YEmeOutageTaskCancel), relay (YRelayControl) and clearing the energy left
// (YEmeterClearEnergy). A bound meter lives in its property's or room's "lemeters" array: emname, emcode, online
// ("1" online, "2" offline), relay ("1" cut), enablekwh (energy left), emtype (summeter/submeter), ptype (maker:
// ytl, aps, fd), pemcode (a sub meter's main meter), totalkwh, voltage, current, power, "usage" (energy used:
// {time, kwh}), "outageTasks" ({id, taskstime, status init/success/fail/cancel}) and "oplog" (newest first, each
// entry a list of one-key rows). A timed task falls due when the meter is next asked about.
package pms;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

class AmmeterOps {
    static void register(PmsServer s) {
        PmsState st = s.state;
        s.op("GetEmeterApName", p -> {
            JSONArray d = new JSONArray();
            d.add(st.data.getJSONObject("emeterAp"));
            return PmsServer.ok(d);
        });
        s.op("YBindEmeter", p -> {
            JSONObject unit = st.unit(p.get("luId"));
            if (unit == null) return PmsServer.fail(400, "房间不存在");
            String code = p.getOrDefault("emCode", "");
            if (code.isEmpty()) return PmsServer.fail(400, "电表序列号不能为空");
            if (find(st, code) != null) return PmsServer.fail(400, "该电表已被绑定");
            String main = p.get("pEmCode");
            if (main != null && find(st, main) == null) return PmsServer.fail(400, "主表未绑定");
            JSONObject m = new JSONObject(true);
            m.put("emname", p.get("emName"));
            m.put("emcode", code);
            m.put("online", "2");
            m.put("relay", "0");
            m.put("enablekwh", 0);
            m.put("emtype", p.get("emType"));
            m.put("ptype", p.get("emPType"));
            if (main != null) m.put("pemcode", main);
            for (String k : new String[]{"totalkwh", "voltage", "current", "power"}) m.put(k, 0);
            if (unit.getJSONArray("lemeters") == null) unit.put("lemeters", new JSONArray());
            unit.getJSONArray("lemeters").add(m);
            log(st, m, p, "绑定", p.get("emName"));
            return PmsServer.ok(null);
        });
        s.op("YUnBindEmeter", p -> {
            JSONObject unit = st.unit(p.get("luId"));
            JSONObject[] mu = find(st, p.get("emCode"));
            if (unit == null || mu == null || mu[1] != unit) return PmsServer.fail(400, "电表不存在");
            unit.getJSONArray("lemeters").remove(mu[0]);
            return PmsServer.ok(null);
        });
        s.op("YEmeterInfo", p -> {
            JSONObject m = meter(st, p);
            if (m == null) return PmsServer.fail(400, "电表不存在");
            JSONObject d = new JSONObject(true);
            d.put("emName", m.get("emname"));
            d.put("emType", m.get("emtype"));
            d.put("ptype", m.get("ptype"));
            d.put("online", m.get("online"));
            d.put("relay", m.get("relay"));
            d.put("enableKwh", m.get("enablekwh"));
            d.put("totalKwh", m.get("totalkwh"));
            for (String k : new String[]{"voltage", "current", "power"}) d.put(k, m.get(k));
            return PmsServer.ok(d);
        });
        s.op("YUpdateEmInfo", p -> {
            JSONObject m = meter(st, p);
            if (m == null) return PmsServer.fail(400, "电表不存在");
            if (p.containsKey("emName")) {
                if (p.get("emName").isEmpty()) return PmsServer.fail(400, "电表名称不能为空");
                log(st, m, p, "修改名称", m.getString("emname") + " → " + p.get("emName"));
                m.put("emname", p.get("emName"));
            }
            if (p.containsKey("emtype")) {
                if (!p.get("emtype").matches("summeter|submeter")) return PmsServer.fail(400, "电表类型错误");
                log(st, m, p, "修改类型", p.get("emtype"));
                m.put("emtype", p.get("emtype"));
            }
            return PmsServer.ok(null);
        });
        s.op("YEMeterRecharge", p -> {
            JSONObject m = meter(st, p);
            if (m == null) return PmsServer.fail(400, "电表不存在");
            if (!"1".equals(m.getString("online"))) return PmsServer.fail(400, "电表离线，无法充值");
            BigDecimal kwh = new BigDecimal(p.get("kwhnum"));
            if (kwh.signum() <= 0) return PmsServer.fail(400, "充值电量必须大于0");
            m.put("enablekwh", m.getBigDecimal("enablekwh").add(kwh));
            log(st, m, p, "充值", p.get("money") + "元，单价" + p.get("price") + "元/度，" + kwh + "度");
            return PmsServer.ok(null);
        });
        s.op("YEmeterQuery", p -> {
            JSONObject m = meter(st, p);
            if (m == null) return PmsServer.fail(400, "电表不存在");
            String from = PmsState.appTime(p.get("startTime")), to = PmsState.appTime(p.get("endTime"));
            if (from.compareTo(to) > 0) return PmsServer.fail(400, "开始时间不能晚于结束时间");
            BigDecimal sum = BigDecimal.ZERO;
            for (JSONObject u : PmsState.objects(m.getJSONArray("usage"))) {
                String t = u.getString("time");
                if (t.compareTo(from) >= 0 && t.compareTo(to) < 0) sum = sum.add(u.getBigDecimal("kwh"));
            }
            JSONObject d = new JSONObject(true);
            d.put("count", sum.stripTrailingZeros().toPlainString());
            return PmsServer.ok(d);
        });
        s.op("YEmeterOpLog", p -> {
            JSONObject m = meter(st, p);
            if (m == null) return PmsServer.fail(400, "电表不存在");
            return PmsServer.ok(page(list(m, "oplog"), p));
        });
        s.op("YEmeterTaskList", p -> {
            JSONObject m = meter(st, p);
            if (m == null) return PmsServer.fail(400, "电表不存在");
            JSONObject d = new JSONObject(true);
            d.put("list", page(list(m, "outageTasks"), p));
            d.put("total", list(m, "outageTasks").size());
            return PmsServer.ok(d);
        });
        s.op("YEmeOutageTaskEdit", p -> {
            JSONObject m = meter(st, p);
            if (m == null) return PmsServer.fail(400, "电表不存在");
            String time = PmsState.appTime(p.get("time"));
            if (time == null || time.compareTo(PmsState.now()) <= 0) return PmsServer.fail(400, "断电时间须晚于当前时间");
            JSONObject t;
            if (p.containsKey("taskId")) {
                t = pending(m, p.get("taskId"));
                if (t == null) return PmsServer.fail(400, "任务不存在或已执行");
                log(st, m, p, "修改定时断电", t.getString("taskstime") + " → " + time);
            } else {
                t = new JSONObject(true);
                t.put("id", st.newId());
                t.put("status", "init");
                list(m, "outageTasks").add(0, t);
                log(st, m, p, "定时断电", time);
            }
            t.put("taskstime", time);
            return PmsServer.ok(null);
        });
        s.op("YEmeOutageTaskCancel", p -> {
            JSONObject m = meter(st, p);
            JSONObject t = m == null ? null : pending(m, p.get("taskId"));
            if (t == null) return PmsServer.fail(400, "任务不存在或已执行");
            t.put("status", "cancel");
            log(st, m, p, "取消定时断电", t.getString("taskstime"));
            return PmsServer.ok(null);
        });
        s.op("YRelayControl", p -> {
            JSONObject m = meter(st, p);
            if (m == null) return PmsServer.fail(400, "电表不存在");
            if (!"1".equals(m.getString("online"))) return PmsServer.fail(400, "电表离线");
            boolean off = "1".equals(p.get("operate"));
            if (!off && !"2".equals(p.get("operate"))) return PmsServer.fail(400, "操作类型错误");
            m.put("relay", off ? "1" : "0");
            log(st, m, p, off ? "断电" : "通电", "");
            return PmsServer.ok(null);
        });
        s.op("YEmeterClearEnergy", p -> {
            JSONObject m = meter(st, p);
            if (m == null) return PmsServer.fail(400, "电表不存在");
            if (!"1".equals(m.getString("online"))) return PmsServer.fail(400, "电表离线");
            log(st, m, p, "清空电量", m.get("enablekwh") + "度");
            m.put("enablekwh", 0);
            return PmsServer.ok(null);
        });
    }

    /** The bound meter with this code and the property or room holding it, or null. */
    static JSONObject[] find(PmsState st, String code) {
        for (JSONObject prop : PmsState.objects(st.list("properties"))) {
            for (JSONObject unit : PmsState.rooms(prop)) {
                JSONObject m = in(unit, code);
                if (m != null) return new JSONObject[]{m, unit};
            }
            JSONObject m = in(prop, code);
            if (m != null) return new JSONObject[]{m, prop};
        }
        return null;
    }

    private static JSONObject in(JSONObject unit, String code) {
        for (JSONObject m : PmsState.objects(unit.getJSONArray("lemeters")))
            if (m.getString("emcode").equals(code)) return m;
        return null;
    }

    /** The meter of the posted emCode, with its timed tasks that have fallen due carried out; or null. */
    private static JSONObject meter(PmsState st, Map<String, String> p) {
        JSONObject[] mu = p.get("emCode") == null ? null : find(st, p.get("emCode"));
        if (mu == null) return null;
        JSONObject m = mu[0];
        String now = PmsState.now();
        for (JSONObject t : PmsState.objects(list(m, "outageTasks"))) {
            if (!t.getString("status").equals("init") || t.getString("taskstime").compareTo(now) > 0) continue;
            boolean online = "1".equals(m.getString("online"));
            t.put("status", online ? "success" : "fail");
            if (online) m.put("relay", "1");
        }
        return m;
    }

    private static JSONObject pending(JSONObject m, String taskId) {
        for (JSONObject t : PmsState.objects(list(m, "outageTasks")))
            if (t.getString("id").equals(taskId) && t.getString("status").equals("init")) return t;
        return null;
    }

    private static JSONArray list(JSONObject m, String name) {
        if (m.getJSONArray(name) == null) m.put(name, new JSONArray());
        return m.getJSONArray(name);
    }

    private static JSONArray page(JSONArray all, Map<String, String> p) {
        int from = Math.min(Integer.parseInt(p.getOrDefault("offset", "0")), all.size());
        int to = Math.min(from + Integer.parseInt(p.getOrDefault("limit", "20")), all.size());
        return new JSONArray(new ArrayList<>(all.subList(from, to)));
    }

    /** Logs an operation first in the meter's log, as rows of one key each. */
    private static void log(PmsState st, JSONObject m, Map<String, String> p, String what, String detail) {
        JSONArray e = new JSONArray();
        String[][] rows = {{"操作", what}, {"时间", PmsState.now()},
                {"操作人", st.userById(p.get("userId")).getString("realName")}, {"内容", detail}};
        for (String[] r : rows) {
            JSONObject o = new JSONObject();
            o.put(r[0], r[1]);
            e.add(o);
        }
        list(m, "oplog").add(0, e);
    }
}
