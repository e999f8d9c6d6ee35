// Stand-in for the PMS server (MyEntity.jalsavelUrl): a small HTTP server on 127.0.0.1 that answers the app's form
// POSTs by their `op` with {status, message, data} from the state in PmsState, and serves the update-info record
// (MyEntity.updateAppUrl) at GET /update.json. Areas add their ops from their own class in this package, each with a
// static register(PmsServer) listed once in the constructor.
package pms;

import com.alibaba.fastjson.JSONObject;
import com.jalsavel.business.BuildConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PmsServer {
    /** One op: gets the posted form fields, returns the whole reply (ok(..) or fail(..)). */
    public interface Op {
        JSONObject answer(Map<String, String> p);
    }

    public final PmsState state;
    private final Map<String, Op> ops = new HashMap<>();
    private final Set<String> open = new HashSet<>();
    private final JSONObject update = new JSONObject();
    private HttpServer http;

    public PmsServer() {
        this(new PmsState());
    }

    public PmsServer(PmsState state) {
        this.state = state;
        AccountOps.register(this);
        TaskOps.register(this);
        TenantOps.register(this);
        LockManageOps.register(this);
        GatewayOps.register(this);
        AmmeterOps.register(this);
        BindOps.register(this);
        SmokeOps.register(this);
        setUpdate(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME, "app.apk", "");
    }

    /** Adds an op that needs userId + a token issued to that user (else status 410). */
    public void op(String name, Op op) {
        ops.put(name, op);
    }

    /** Adds an op answered without userId/token. */
    public void openOp(String name, Op op) {
        ops.put(name, op);
        open.add(name);
    }

    public static JSONObject ok(Object data) {
        JSONObject r = new JSONObject(true);
        r.put("status", 200);
        r.put("message", "成功");
        r.put("data", data == null ? new JSONObject() : data);
        return r;
    }

    public static JSONObject fail(int status, String message) {
        JSONObject r = new JSONObject(true);
        r.put("status", status);
        r.put("message", message);
        r.put("data", new JSONObject());
        return r;
    }

    /** Answers one request as the HTTP side does (form fields including `op`). */
    public JSONObject answer(Map<String, String> p) {
        Op op = ops.get(p.get("op"));
        if (op == null) return fail(404, "未知接口: " + p.get("op"));
        synchronized (state) {
            if (!open.contains(p.get("op")) && state.user(p.get("userId"), p.get("token")) == null)
                return fail(410, "登录已过期，请重新登录");
            return op.answer(p);
        }
    }

    /** The update record (GET /update.json); a version code above the app's (241) offers an update. */
    public void setUpdate(int versionCode, String versionName, String url, String description) {
        update.put("last_version_code", versionCode);
        update.put("last_version_name", versionName);
        update.put("url", url);
        update.put("description", description);
    }

    public JSONObject update() {
        return update;
    }

    public PmsServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.start();
        return this;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The server root, e.g. "http://127.0.0.1:PORT/" (the pms.server setting). */
    public String base() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** The URL the app posts to: "http://127.0.0.1:PORT/index.php?". */
    public String url() {
        return base() + "index.php?";
    }

    public void stop() {
        if (http != null) http.stop(0);
        http = null;
    }

    private void serve(HttpExchange ex) throws IOException {
        JSONObject reply;
        if (ex.getRequestMethod().equals("GET") && ex.getRequestURI().getPath().endsWith("/update.json")) {
            JSONObject data = (JSONObject) update.clone();
            String url = data.getString("url");
            if (!url.contains("://")) data.put("url", base() + url);
            reply = ok(data);
        } else {
            Map<String, String> p = new HashMap<>();
            form(ex.getRequestURI().getRawQuery(), p);
            form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            try {
                reply = answer(p);
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = fail(500, "服务器错误: " + e);
            }
        }
        byte[] body = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i < 0) continue;
            p.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
    }
}
