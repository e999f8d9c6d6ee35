// Stand-in for the PMS server's lock-bind ops: a BIND task for a property or room (YBindMacTask, used by the direct
// bind and by the send-bind screen) and the bind itself (YBindMac): the MAC becomes the unit's lock, so
// YGetLodgeunitInfo shows it, and the BIND task is done and leaves the unit. A MAC bound to another unit is refused.
package pms;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

class BindOps {
    static void register(PmsServer s) {
        PmsState st = s.state;
        s.op("YBindMacTask", p -> {
            JSONObject unit = st.unit(p.get("number"));
            if (unit == null) return PmsServer.fail(400, "房间不存在");
            JSONObject assignee = st.userById(p.get("assignUserId"));
            if (assignee == null) return PmsServer.fail(400, "指派人员不存在");
            JSONObject t = new JSONObject(true);
            t.put("taskId", st.newId());
            t.put("opType", "BIND");
            t.put("sheetId", st.newId());
            t.put("startTime", PmsState.appTime(p.get("startDate")));
            t.put("endTime", PmsState.appTime(p.get("endDate")));
            t.put("isNowOpen", "1".equals(p.get("isNowOpen")) ? 1 : 0);
            t.put("assignUserId", p.get("assignUserId"));
            t.put("userName", assignee.getString("realName"));
            t.put("senderId", p.get("userId"));
            t.put("createTime", PmsState.now());
            PmsState.tasks(unit);
            unit.getJSONArray("tasks").add(t);
            LockManageOps.bindRecord(st, p, unit, t);
            JSONObject d = new JSONObject();
            d.put("taskId", t.getIntValue("taskId"));
            return PmsServer.ok(d);
        });
        s.op("YBindMac", p -> {
            for (JSONObject b : PmsState.objects(JSON.parseArray(p.get("bindInfo")))) {
                JSONObject unit = st.unit(b.getString("number"));
                if (unit == null) return PmsServer.fail(400, "房间不存在");
                JSONObject[] tu = st.task(b.getString("taskId"));
                if (tu == null || tu[1] != unit || !tu[0].getString("opType").equals("BIND"))
                    return PmsServer.fail(400, "绑定任务不存在");
                JSONObject other = st.unitByMac(b.getString("mac"), p.get("userId"));
                if (other != null && other != unit) return PmsServer.fail(400, "该门锁已绑定其他房间");
                unit.put("mac", b.getString("mac").toUpperCase());
                unit.put("ltype", p.get("lockType"));
                unit.getJSONArray("tasks").remove(tu[0]);
            }
            return PmsServer.ok(null);
        });
    }
}
