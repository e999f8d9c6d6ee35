/*
 * Reads JSON cached in Android SharedPreferences and turns it into maps and lists: the current
 * user's property (lock) records, pending task-result and lock-log uploads, user credentials,
 * per-mac log indexes and task markers. The userId saved in the user file selects the property
 * cache, so that id must be stored before any property loader returns data. The three property
 * loaders share one flattening pattern: they copy fields as strings or ints, set hasBindPrivilege
 * when privilegeList holds "bind" and the record's isAdmin is 1, and attach gate tasks and rooms
 * from the two private builders. The upload loaders stamp each entry with an op name and the
 * stored userId, token and code.
 */
package com.jalsavel.business.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.jalsavel.business.entity.MyEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadData {
    /**
     * Builds one map per element of data.list in the JSON stored under the current user's id. When
     * nothing is cached, getString returns "" and the method returns an empty list. A record
     * missing any key read with getString, getInt or get throws JSONException, which aborts the
     * whole load.
     */
    public static List<Map<String, Object>> loadPropertyList(Context context) throws JSONException {
        SharedPreferences preferences = context.getSharedPreferences(MyEntity.PropertyFile, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferences = context.getSharedPreferences(MyEntity.UserFile, Context.MODE_PRIVATE);
        String uid = sharedPreferences.getString("userId", "");
        String property_list = preferences.getString(uid, "");
        List<Map<String, Object>> propertyList = new ArrayList<>();
        if (!property_list.equals("")) {
            JSONObject data = new JSONObject(property_list).getJSONObject("data");
            if (data == null) {
                return propertyList;
            }
            JSONArray list = data.getJSONArray("list");
            for (int i = 0; i < list.length(); i++) {
                Map<String, Object> map = new HashMap<>();
                JSONObject object = list.getJSONObject(i);
                // The privilege list is parsed again for every property. Its "[]" default means no
                // privileges, so hasBindPrivilege is left out of the map rather than set to false,
                // and callers must treat an absent key as false.
                JSONArray privileges = new JSONArray(sharedPreferences.getString("privilegeList", "[]"));
                for (int j = 0; j < privileges.length(); j++) {
                    // Example: privileges ["view","bind"] with isAdmin 1 sets hasBindPrivilege
                    // true, and the same privileges with isAdmin 0 set nothing. The break ends the
                    // scan at the first "bind".
                    if (privileges.get(j).toString().equals("bind")) {
                        if (object.getInt("isAdmin") == 1) {
                            map.put("hasBindPrivilege", true);
                        }
                        break;
                    }
                }
                map.put("propertyId", object.getString("propertyId"));
                map.put("propertyNumber", object.getString("propertyNumber"));
                map.put("propertyAddress", object.getString("propertyAddress"));
                map.put("mac", object.getString("mac"));
                // get().toString() stores the value as text whether the JSON holds a number or a
                // string, so 5 becomes "5". isAdmin alone is kept as an Integer.
                map.put("logidx", object.get("logidx").toString());
                map.put("isAdmin", object.getInt("isAdmin"));
                map.put("ltype", object.get("ltype").toString());
                map.put("status", object.get("status").toString());
                map.put("bleKeyNum", object.get("bleKeyNum").toString());
                map.put("battery", object.get("battery").toString());
                map.put("rssi", object.get("rssi").toString());
                map.put("pwdNum", object.get("pwdNum").toString());
                map.put("firmwarever", object.get("firmwarever").toString());
                // Both builders catch their own exceptions, so a malformed tasks or rooms value
                // yields an empty or partial list instead of failing this property.
                List<JSONObject> gatelist = buildGateTaskList(object, sharedPreferences);
                List<JSONObject> roomlist = buildRoomTaskList(object, sharedPreferences);
                map.put("gateTaskList", gatelist);
                map.put("roomTaskList", roomlist);
                propertyList.add(map);
            }
        }
        return propertyList;
    }

    /**
     * Returns the fields of the single entry whose propertyId matches, plus maxDnNum, DnOpen,
     * dnNum and nfcState, which must exist on that entry. If no entry matches, the map is empty.
     * There is no empty-string guard here, so with no cache for the user, new JSONObject("")
     * throws JSONException.
     */
    public static Map<String, Object> loadPropertyListById(Context context, String propertyId) throws JSONException {
        SharedPreferences preferences = context.getSharedPreferences(MyEntity.PropertyFile, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferences = context.getSharedPreferences(MyEntity.UserFile, Context.MODE_PRIVATE);
        String uid = sharedPreferences.getString("userId", "");
        String property_list = preferences.getString(uid, "");
        Map<String, Object> map = new HashMap<>();
        JSONObject data = new JSONObject(property_list).getJSONObject("data");
        JSONArray list = data.getJSONArray("list");
        for (int i = 0; i < list.length(); i++) {
            JSONObject object = list.getJSONObject(i);
            // Only the matching record is read, so missing keys in other records do not throw.
            if (propertyId.equals(object.getString("propertyId"))) {
                map.put("propertyId", object.getString("propertyId"));
                map.put("propertyNumber", object.getString("propertyNumber"));
                map.put("propertyAddress", object.getString("propertyAddress"));
                map.put("mac", object.getString("mac"));
                map.put("isAdmin", object.getInt("isAdmin"));
                map.put("logidx", object.get("logidx").toString());

                map.put("maxDnNum", object.getInt("maxDnNum"));
                map.put("DnOpen", object.getBoolean("DnOpen"));
                map.put("dnNum", object.getInt("dnNum"));
                map.put("nfcState", object.getInt("nfcState"));

                map.put("ltype", object.get("ltype").toString());
                map.put("status", object.get("status").toString());
                map.put("bleKeyNum", object.get("bleKeyNum").toString());
                map.put("battery", object.get("battery").toString());
                map.put("rssi", object.get("rssi").toString());
                map.put("pwdNum", object.get("pwdNum").toString());
                map.put("firmwarever", object.get("firmwarever").toString());
                JSONArray privileges = new JSONArray(sharedPreferences.getString("privilegeList", "[]"));
                for (int j = 0; j < privileges.length(); j++) {
                    if (privileges.get(j).toString().equals("bind")) {
                        if (object.getInt("isAdmin") == 1) {
                            map.put("hasBindPrivilege", true);
                        }
                        break;
                    }
                }
                List<JSONObject> gatelist = buildGateTaskList(object, sharedPreferences);
                List<JSONObject> roomlist = buildRoomTaskList(object, sharedPreferences);
                map.put("gateTaskList", gatelist);
                map.put("roomTaskList", roomlist);
                // The first match wins, and later entries with the same propertyId are ignored.
                break;
            }
        }
        return map;
    }
    /**
     * Reads a single device record from a preferences file named after the user id, keyed by the
     * device mac. Here "data" is itself the device object rather than a list. A missing entry
     * leaves deviceList as "", and parsing it throws JSONException.
     */
    public static Map<String, Object> loadJalsavelPropertyListById(Context context, String jalsavelMac) throws JSONException {
        SharedPreferences sharedPreferences = context.getSharedPreferences(MyEntity.UserFile, Context.MODE_PRIVATE);
        String uid = sharedPreferences.getString("userId", "");
        String deviceList = context.getSharedPreferences(uid, Context.MODE_PRIVATE).getString(jalsavelMac, "");
        Map<String, Object> map = new HashMap<>();
        JSONObject object = new JSONObject(deviceList).getJSONObject("data");
        map.put("propertyId", object.getString("propertyId"));
        map.put("propertyNumber", object.getString("propertyNumber"));
        map.put("propertyAddress", object.getString("propertyAddress"));
        map.put("mac", object.getString("mac"));
        map.put("isAdmin", object.getInt("isAdmin"));
        map.put("logidx", object.get("logidx").toString());

        map.put("maxDnNum", object.getInt("maxDnNum"));
        map.put("DnOpen", object.getBoolean("DnOpen"));
        map.put("dnNum", object.getInt("dnNum"));
        map.put("nfcState", object.getInt("nfcState"));
        // hasHall is optional, so callers see the key only when the cached JSON had it. lemeters
        // and sdetectors below are required.
        if (object.has("hasHall")){
            map.put("hasHall", object.get("hasHall").toString());
        }

        map.put("ltype", object.get("ltype").toString());
        map.put("status", object.get("status").toString());
        map.put("bleKeyNum", object.get("bleKeyNum").toString());
        map.put("battery", object.get("battery").toString());
        map.put("rssi", object.get("rssi").toString());
        map.put("pwdNum", object.get("pwdNum").toString());
        map.put("firmwarever", object.get("firmwarever").toString());

        map.put("lemeters", object.get("lemeters").toString());
        map.put("sdetectors", object.get("sdetectors").toString());

        JSONArray privileges = new JSONArray(sharedPreferences.getString("privilegeList", "[]"));
        for (int j = 0; j < privileges.length(); j++) {
            if (privileges.get(j).toString().equals("bind")) {
                if (object.getInt("isAdmin") == 1) {
                    map.put("hasBindPrivilege", true);
                }
                break;
            }
        }
        List<JSONObject> gatelist = buildGateTaskList(object, sharedPreferences);
        List<JSONObject> roomlist = buildRoomTaskList(object, sharedPreferences);
        map.put("gateTaskList", gatelist);
        map.put("roomTaskList", roomlist);
        return map;
    }

    /**
     * Copies lock-level fields into each object of the "tasks" array and tags it lockType "gate",
     * with number set to the propertyId. The task objects are changed in place inside the parsed
     * array and then collected. If "tasks" is missing, org.json's get throws; if it is JSON null,
     * getJSONArray throws. The broad catch turns either case into an empty list. A failure at task
     * k keeps tasks 0..k-1.
     */
    private static List<JSONObject> buildGateTaskList(JSONObject object, SharedPreferences sharedPreferences) {
        List<JSONObject> gatelist = new ArrayList<>();
        try {
            String mac = object.getString("mac");
            if (object.get("tasks") != null) {
                JSONArray arr = object.getJSONArray("tasks");
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject jsonObject = arr.getJSONObject(i);
                    jsonObject.put("mac", mac);
                    jsonObject.put("number", object.getString("propertyId"));
                    jsonObject.put("lockType", "gate");
                    jsonObject.put("logidx", object.getString("logidx"));
                    jsonObject.put("propertyNumber", object.getString("propertyNumber"));
                    jsonObject.put("ltype", object.get("ltype").toString());
                    jsonObject.put("status", object.get("status").toString());
                    jsonObject.put("bleKeyNum", object.get("bleKeyNum").toString());
                    jsonObject.put("battery", object.get("battery").toString());
                    jsonObject.put("rssi", object.get("rssi").toString());
                    jsonObject.put("pwdNum", object.get("pwdNum").toString());
                    jsonObject.put("firmwarever", object.get("firmwarever").toString());
                    gatelist.add(jsonObject);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gatelist;
    }

    private static List<JSONObject> buildRoomTaskList(JSONObject object, SharedPreferences sharedPreferences) {
        List<JSONObject> roomlist = new ArrayList<>();
        try {
            // A JSON null makes get return JSONObject.NULL, whose toString is "null". That case
            // returns an empty list before getJSONArray would throw.
            if (object.get("rooms").toString().equals("null")) {
                return roomlist;
            }

            // Room objects are added unchanged. A missing "rooms" key makes get throw
            // JSONException, which the catch turns into an empty list.
            JSONArray arr = object.getJSONArray("rooms");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject jsonObject = arr.getJSONObject(i);
                roomlist.add(jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return roomlist;
    }

    /**
     * Turns the pending task results stored as a JSON array under HuiChuanData into request maps
     * with op "YTaskSuc" and the current credentials. sheetId is copied only when present. The
     * catch sits outside the loop, so an entry missing a required key stops the loop and only
     * earlier entries are returned.
     */
    public static List<Map<String, String>> loadHuiChuanShuju(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(MyEntity.HuiChuanFile, Context.MODE_PRIVATE);
        Map<String, String> userInfo = getUserInfo(context);
        List<Map<String, String>> dataList = new ArrayList<>();
        try {
            String HuiChuanJArr = sharedPreferences.getString("HuiChuanData", "[]");
            JSONArray jsonArr = new JSONArray(HuiChuanJArr);
            // Example: with three stored entries where the second lacks opInfo, getString throws
            // on it and the result holds only the first entry.
            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject jsonObject = jsonArr.getJSONObject(i);
                Map<String, String> map = new HashMap<>();
                map.put("op", "YTaskSuc");
                // Credentials come from getUserInfo, so an unset value is "" rather than null.
                map.put("userId", userInfo.get("userId"));
                map.put("token", userInfo.get("token"));
                map.put("code", userInfo.get("code"));
                map.put("taskId", jsonObject.getString("taskId"));
                map.put("number", jsonObject.getString("number"));
                if (jsonObject.has("sheetId")) {
                    map.put("sheetId", jsonObject.getString("sheetId"));
                }
                map.put("opType", jsonObject.getString("opType"));
                map.put("opInfo", jsonObject.getString("opInfo"));
                dataList.add(map);
            }

        } catch (JSONException jsexception) {
            jsexception.printStackTrace();
        }
        return dataList;
    }

    /**
     * Builds "YUpLogs" request maps from the JSON array stored under LocalLogs, one per stored log
     * batch, with the current credentials. taskId is optional. As with the task results, a bad
     * entry ends parsing and the earlier maps are kept.
     */
    public static List<Map<String, String>> loadLocalLogs(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(MyEntity.LogFile, Context.MODE_PRIVATE);
        Map<String, String> userInfo = getUserInfo(context);
        List<Map<String, String>> dataList = new ArrayList<>();
        try {
            String localLogsJArr = sharedPreferences.getString("LocalLogs", "[]");
            JSONArray jsonArr = new JSONArray(localLogsJArr);
            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject jsonObject = jsonArr.getJSONObject(i);

                Map<String, String> map = new HashMap<>();
                map.put("op", "YUpLogs");
                map.put("userId", userInfo.get("userId"));
                map.put("token", userInfo.get("token"));
                map.put("code", userInfo.get("code"));
                map.put("mac", jsonObject.getString("mac"));
                map.put("logs", jsonObject.getString("logs"));
                map.put("quantity", jsonObject.getString("quantity"));
                map.put("romversion", jsonObject.getString("romversion"));
                map.put("lockTime", jsonObject.getString("lockTime"));
                map.put("readTime", jsonObject.getString("readTime"));
                map.put("pwdNum", jsonObject.getString("pwdNum"));
                if (jsonObject.has("taskId")) {
                    map.put("taskId", jsonObject.getString("taskId"));
                }
                dataList.add(map);
            }

        } catch (JSONException jsexception) {
            jsexception.printStackTrace();
        }
        // Entries carry the user's token and code, so only the count is logged
        Log.d("huichuan-datalist", String.valueOf(dataList.size()));
        return dataList;
    }
    /**
     * Collects the four stored credentials. Each missing preference becomes "", never null, so
     * every key is always present in the returned map.
     */
    public static Map<String, String> getUserInfo(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(MyEntity.UserFile, Context.MODE_PRIVATE);
        Map<String, String> map = new HashMap<>();
        map.put("userId", sharedPreferences.getString("userId", ""));
        map.put("deviceId", sharedPreferences.getString("deviceId", ""));
        map.put("code", sharedPreferences.getString("code", ""));
        map.put("token", sharedPreferences.getString("token", ""));
        return map;
    }

    /**
     * Last stored log index for a lock mac, or 0 when none has been saved for that mac.
     */
    public static long loadLogIdx(Context context, String mac) {
        SharedPreferences preferences = context.getSharedPreferences(MyEntity.LogIdx, Context.MODE_PRIVATE);
        return preferences.getLong(mac, 0);
    }

    /**
     * Only the presence of the taskId key counts, and the stored value is never read.
     */
    public static boolean checkTaskStatus(Context context, String taskId) {
        SharedPreferences preferences = context.getSharedPreferences(MyEntity.TaskFile, Context.MODE_PRIVATE);
        if (preferences.contains(taskId)) {
            return true;
        }
        return false;
    }
}
