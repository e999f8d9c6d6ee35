// Stand-in for the PMS server's smoke-detector ops: bind (YBindSDetector), detail (YSDetectorInfo), silencing the
// alarm (YErasureVoice), event log (YSDetectorEvent) and unbind (YUnBindSDetector). A bound detector lives in its
// property's or room's "sdetectors" array (name, code, online, battery, the detail fields and its "events", newest
// first); detectors the platform knows but nobody has bound wait in the "smokeDevices" list.
package pms;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

class SmokeOps {
    static void register(PmsServer s) {
        PmsState st = s.state;
        s.op("YBindSDetector", p -> {
            JSONObject unit = st.unit(p.get("luId"));
            if (unit == null) return PmsServer.fail(400, "房间不存在");
            String code = p.getOrDefault("code", "");
            if (code.isEmpty()) return PmsServer.fail(400, "设备编号不能为空");
            if (find(st, code) != null) return PmsServer.fail(400, "该设备已被绑定");
            JSONObject d = null;
            for (JSONObject o : PmsState.objects(st.list("smokeDevices"))) if (o.getString("code").equals(code)) d = o;
            if (d == null) return PmsServer.fail(400, "设备不存在");
            st.list("smokeDevices").remove(d);
            d.put("name", code);
            d.put("createTime", PmsState.now());
            detectors(unit).add(d);
            return PmsServer.ok(null);
        });
        s.op("YSDetectorInfo", p -> {
            JSONObject d = detector(st, p);
            if (d == null) return PmsServer.fail(400, "设备不存在");
            JSONObject r = new JSONObject(true);
            for (String k : new String[]{"code", "online", "state", "stateName", "battery", "selfState",
                    "selfStateName", "rom", "createTime", "activeTime", "stateUpdateTime"}) r.put(k, d.get(k));
            return PmsServer.ok(r);
        });
        s.op("YErasureVoice", p -> {
            JSONObject d = detector(st, p);
            if (d == null) return PmsServer.fail(400, "设备不存在");
            if (d.getIntValue("online") != 1) return PmsServer.fail(400, "设备离线，无法消音");
            if (d.getIntValue("state") != 2) return PmsServer.fail(400, "设备未在报警");
            d.put("state", 3);
            d.put("stateName", "报警已消音");
            d.put("stateUpdateTime", PmsState.now());
            JSONObject e = new JSONObject(true);
            e.put("eventType", "消音");
            e.put("eventTime", d.getString("stateUpdateTime"));
            events(d).add(0, e);
            return PmsServer.ok(null);
        });
        s.op("YSDetectorEvent", p -> {
            JSONObject d = detector(st, p);
            if (d == null) return PmsServer.fail(400, "设备不存在");
            JSONArray all = events(d);
            int from = Math.min(Integer.parseInt(p.getOrDefault("offset", "0")), all.size());
            int to = Math.min(from + Integer.parseInt(p.getOrDefault("limit", "20")), all.size());
            JSONObject r = new JSONObject(true);
            r.put("total", all.size());
            r.put("list", new JSONArray(all.subList(from, to)));
            return PmsServer.ok(r);
        });
        s.op("YUnBindSDetector", p -> {
            JSONObject d = detector(st, p);
            if (d == null) return PmsServer.fail(400, "设备不存在");
            detectors(st.unit(p.get("luId"))).remove(d);
            st.list("smokeDevices").add(d);
            return PmsServer.ok(null);
        });
    }

    /** The detector with the posted code bound to the posted luId (property or room), or null. */
    private static JSONObject detector(PmsState st, Map<String, String> p) {
        JSONObject unit = st.unit(p.get("luId"));
        if (unit == null) return null;
        for (JSONObject d : PmsState.objects(detectors(unit))) if (d.getString("code").equals(p.get("code"))) return d;
        return null;
    }

    /** The bound detector with this code in any property or room, or null. */
    private static JSONObject find(PmsState st, String code) {
        for (JSONObject prop : PmsState.objects(st.list("properties"))) {
            for (JSONObject d : PmsState.objects(detectors(prop))) if (d.getString("code").equals(code)) return d;
            for (JSONObject room : PmsState.rooms(prop))
                for (JSONObject d : PmsState.objects(detectors(room))) if (d.getString("code").equals(code)) return d;
        }
        return null;
    }

    private static JSONArray detectors(JSONObject unit) {
        if (unit.getJSONArray("sdetectors") == null) unit.put("sdetectors", new JSONArray());
        return unit.getJSONArray("sdetectors");
    }

    private static JSONArray events(JSONObject d) {
        if (d.getJSONArray("events") == null) d.put("events", new JSONArray());
        return d.getJSONArray("events");
    }
}
