// Stand-in for the PMS server's account ops: YLogin (issues a token), YLogout, YUpdatePwd.
package pms;

import com.alibaba.fastjson.JSONObject;

class AccountOps {
    static void register(PmsServer s) {
        PmsState st = s.state;
        s.openOp("YLogin", p -> {
            JSONObject u = st.userByName(String.valueOf(p.get("username")));
            if (u == null || !u.getString("password").equals(p.get("passwd")))
                return PmsServer.fail(400, "用户名或密码错误");
            String code = p.get("code");
            if (code != null && !code.isEmpty() && !code.equals(u.getString("code")))
                return PmsServer.fail(400, "公司代码错误");
            JSONObject d = new JSONObject(true);
            d.put("userId", u.getString("userId"));
            d.put("realName", u.getString("realName"));
            d.put("code", u.getString("code"));
            d.put("token", st.issueToken(u.getString("userId")));
            d.put("isShowPms", u.getIntValue("isShowPms"));
            d.put("privilegeList", u.getJSONArray("privilegeList").toJSONString());
            return PmsServer.ok(d);
        });
        s.op("YLogout", p -> {
            st.tokens.remove(p.get("token"));
            return PmsServer.ok(null);
        });
        s.op("YUpdatePwd", p -> {
            JSONObject u = st.userById(p.get("userId"));
            if (!u.getString("password").equals(p.get("oldPasswd"))) return PmsServer.fail(400, "原密码错误");
            u.put("password", p.get("newPasswd"));
            return PmsServer.ok(null);
        });
    }
}
