// Stand-in for the PMS server's gateway and nearby-lock ops: YQueryGwLockList (the locks a gateway serves, from its
// "lockRssi" in the data's "gateways"; online while the gateway is connected to this server, i.e. its net state is
// SERVER_CONNECT_SUCC) and YQueryNearLock (the server's log index of each lock in a JSON array of MACs, no login).
package pms;

import cn.jalsavel.lockprotocol.LockCommGetGwNetStateResponse.WifiStatusEnum;
import cn.jalsavel.lockprotocol.SimDevices;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class GatewayOps {
    static void register(PmsServer s) {
        PmsState st = s.state;
        s.op("YQueryGwLockList", p -> {
            for (JSONObject gw : PmsState.objects(st.list("gateways"))) {
                if (!PmsState.sameMac(gw.getString("mac"), p.get("gwMac"))) continue;
                SimDevices.Gateway device = SimDevices.gateway(gw.getString("mac"));
                boolean online = device != null && device.netState == WifiStatusEnum.SERVER_CONNECT_SUCC;
                JSONObject rssi = gw.getJSONObject("lockRssi");
                JSONArray locks = new JSONArray();
                for (String mac : rssi == null ? new JSONObject().keySet() : rssi.keySet()) {
                    JSONObject unit = st.unitByMac(mac, p.get("userId"));
                    JSONObject prop = unit == null ? null : st.propertyOf(unit);
                    JSONObject l = new JSONObject(true);
                    l.put("mac", mac);
                    l.put("propertyNumber", prop == null ? "" : prop.getString("propertyNumber")
                            + (unit == prop ? "" : " " + unit.getString("roomNumber")));
                    l.put("status", online ? 1 : 0);
                    l.put("rssi", rssi.getIntValue(mac));
                    locks.add(l);
                }
                JSONObject d = new JSONObject(true);
                d.put("lockList", locks);
                return PmsServer.ok(d);
            }
            return PmsServer.fail(400, "网关不存在");
        });
        s.openOp("YQueryNearLock", p -> {
            JSONArray macs = JSON.parseArray(p.get("mac"));
            JSONArray locks = new JSONArray();
            for (int i = 0; macs != null && i < macs.size(); i++) {
                JSONObject unit = st.unitByMac(macs.getString(i), null);
                JSONObject l = new JSONObject(true);
                l.put("mac", macs.getString(i));
                l.put("errCode", unit == null ? 1 : 0);
                l.put("errMsg", unit == null ? "该门锁未绑定" : "");
                l.put("logidx", unit == null ? "0" : String.valueOf(PmsState.lockField(unit, "logidx")));
                locks.add(l);
            }
            JSONObject d = new JSONObject(true);
            d.put("lockList", locks);
            return PmsServer.ok(d);
        });
    }
}
