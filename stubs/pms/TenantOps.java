// Stand-in for the PMS server's tenant ops (no login): YGetValidTaskList (which of the given send records are
// still valid: not deleted, not past their end) and YGetTaskByCode (the tenant task of a valid record's gain code,
// with a key valid for one day at most).
package pms;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

class TenantOps {
    static void register(PmsServer s) {
        PmsState st = s.state;
        s.openOp("YGetValidTaskList", p -> {
            List<String> asked = Arrays.asList(String.valueOf(p.get("taskIdList")).split(","));
            JSONArray valid = new JSONArray();
            for (JSONObject r : PmsState.objects(st.list("sendRecords")))
                if (valid(r) && asked.contains(r.getString("taskId"))) valid.add(r.getString("taskId"));
            return PmsServer.ok(valid);
        });
        s.openOp("YGetTaskByCode", p -> {
            String taskId = p.get("taskId");
            for (JSONObject r : PmsState.objects(st.list("sendRecords"))) {
                if (!valid(r) || !r.getString("gainCode").equals(p.get("gainCode"))
                        || taskId != null && !taskId.isEmpty() && !taskId.equals(r.getString("taskId"))) continue;
                return PmsServer.ok(tenantTask(st, r));
            }
            return PmsServer.fail(400, "提取码无效或已失效");
        });
    }

    static boolean valid(JSONObject r) {
        return !r.getBooleanValue("deleted") && PmsState.now().compareTo(r.getString("endTime")) <= 0;
    }

    /** The tenant's task of a send record, with a fresh key ending at the record's end or in a day, whichever first. */
    static JSONObject tenantTask(PmsState st, JSONObject r) {
        String dayOn = PmsState.time(new Date(System.currentTimeMillis() + 24 * 3600 * 1000L));
        String keyEnd = dayOn.compareTo(r.getString("endTime")) < 0 ? dayOn : r.getString("endTime");
        r.put("key", TaskOps.key(r, keyEnd));
        r.put("keyStartTime", r.getString("startTime"));
        r.put("keyEndTime", keyEnd);
        JSONObject prop = st.property(r.getString("propertyId"));
        JSONObject room = r.getString("roomId").isEmpty() ? null : st.unit(r.getString("roomId"));
        JSONObject t = new JSONObject(true);
        for (String k : new String[]{"taskId", "opType", "roomId", "mac", "startTime", "endTime", "keyid", "sheetId",
                "usenum", "keyStartTime", "keyEndTime", "gainCode", "key", "userName"})
            t.put(k, r.get(k));
        t.put("number", r.getString("propertyId"));
        t.put("numberName", prop.getString("propertyNumber"));
        t.put("address", prop.getString("propertyAddress"));
        t.put("roomName", room == null ? "" : room.getString("roomNumber"));
        t.put("usedman", r.getString("userName"));
        t.put("userId", r.getString("assignUserId"));
        return t;
    }
}
