// Stand-in for the app's content servers (contents info, pre-results, results, icon ads): serves them from stubs/data/contents.json on 127.0.0.1.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public final class ContentServer {
    private static final String[] INFO_FIELDS = {"appCode", "itemcd", "title", "caption", "price", "oldPrice",
            "person", "recommends", "flags", "category", "openedAt"};
    private static final String PREFIX = "/external_getsugaku/UBK/";
    private static final String ICON_PREFIX = "/dev/app/images/Icon@2x-";

    public static HttpServer start(int port, File dataFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex, dataFile);
            } catch (Exception e) {
                send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File data = new File(args.length > 1 ? args[1] : "stubs/data/contents.json");
        HttpServer server = start(port, data);
        System.out.println("content server on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static void handle(HttpExchange ex, File dataFile) throws Exception {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        JSONArray menus = data.getJSONArray("menus");
        if (method.equals("GET") && path.equals(PREFIX + "contents_info")) {
            JSONArray out = new JSONArray();
            for (int i = 0; i < menus.length(); i++) {
                JSONObject m = menus.getJSONObject(i), o = new JSONObject();
                for (String f : INFO_FIELDS) o.put(f, m.optString(f, ""));
                o.put("openedAt", openedAt(o.getString("openedAt")));
                o.put("orderNum", m.optInt("orderNum", i + 1));
                out.put(o);
            }
            json(ex, out.toString());
        } else if (method.equals("GET") && path.startsWith(PREFIX) && path.endsWith("/preresult")) {
            JSONObject m = menu(menus, path.substring(PREFIX.length(), path.length() - "/preresult".length()));
            if (m == null) throw new IllegalArgumentException("unknown itemcd");
            JSONArray pre = m.getJSONArray("preResults"), out = new JSONArray();
            for (int i = 0; i < pre.length(); i++) {
                JSONObject p = pre.getJSONObject(i);
                out.put(new JSONObject().put("subMenuTitle", p.optString("subMenuTitle", ""))
                        .put("openedAt", openedAt(p.optString("openedAt", ""))));
            }
            json(ex, out.toString());
        } else if (method.equals("POST") && path.equals("/webapi/pgubuka/SenpoResult")) {
            Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject m = menu(menus, form.get("itemcd"));
            if (m == null) throw new IllegalArgumentException("unknown itemcd");
            JSONObject result = new JSONObject(m.getJSONObject("result").toString());
            JSONArray subs = result.getJSONArray("subMenus");
            for (int i = 0; i < subs.length(); i++) {
                JSONObject s = subs.getJSONObject(i);
                String body = s.optString("body", "");
                for (Map.Entry<String, String> e : form.entrySet()) body = body.replace("{" + e.getKey() + "}", e.getValue());
                s.put("body", body);
            }
            json(ex, result.toString());
        } else if (method.equals("GET") && path.equals("/AppManager/apps/sort/recent")) {
            JSONArray ads = data.optJSONArray("iconAds"), out = new JSONArray();
            if (ads == null) ads = new JSONArray();
            String num = parseForm(ex.getRequestURI().getRawQuery()).get("num");
            int n = num == null || num.isEmpty() ? ads.length() : Math.min(Integer.parseInt(num), ads.length());
            for (int i = 0; i < n; i++) {
                JSONObject a = ads.getJSONObject(i);
                out.put(new JSONObject().put("projectName", a.optString("projectName", ""))
                        .put("name", a.optString("name", "")).put("packageName", a.optString("packageName", "")));
            }
            json(ex, out.toString());
        } else if (method.equals("GET") && path.startsWith(ICON_PREFIX) && path.endsWith(".png")) {
            String name = path.substring(ICON_PREFIX.length(), path.length() - ".png".length());
            if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.contains("..")) throw new IllegalArgumentException();
            File icon = new File(new File(dataFile.getAbsoluteFile().getParentFile(), "icons"), name + ".png");
            send(ex, 200, "image/png", Files.readAllBytes(icon.toPath()));
        } else {
            throw new IllegalArgumentException("no route");
        }
    }

    private static JSONObject menu(JSONArray menus, String itemcd) throws Exception {
        for (int i = 0; itemcd != null && i < menus.length(); i++) {
            if (itemcd.equals(menus.getJSONObject(i).optString("itemcd"))) return menus.getJSONObject(i);
        }
        return null;
    }

    /** An integer N means N days from today (Asia/Tokyo) at midnight; anything else is sent unchanged. */
    static String openedAt(String value) {
        if (!value.trim().matches("[+-]?\\d+")) return value;
        LocalDate day = LocalDate.now(ZoneId.of("Asia/Tokyo")).plusDays(Long.parseLong(value.trim()));
        return day + " 00:00:00";
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> out = new HashMap<>();
        if (body == null || body.isEmpty()) return out;
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static void json(HttpExchange ex, String text) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) {
        try (OutputStream out = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            out.write(bytes);
        } catch (IOException ignored) {
            // client went away or headers already sent; nothing more to do
        }
    }
}
