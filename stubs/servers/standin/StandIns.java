/*
 * Stand-ins for the two servers the app talks to, which no machine here reaches: Apple's iCloud
 * services (IcloudStandIn, HTTPS on port 443) and the app's Find-Android backend
 * (FindAndroidStandIn, plain HTTP). Both keep the accounts of a data file (stubs/accounts.json)
 * and answer from them. Run main to keep them up by hand; tests call start().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public final class StandIns {
    public static final int ICLOUD_PORT = 443;
    public static final int FIND_ANDROID_PORT = 18089;
    public static final Path DATA = Paths.get("stubs", "accounts.json");

    public static IcloudStandIn icloud;
    public static FindAndroidStandIn findAndroid;

    private StandIns() {
    }

    /** Starts both stand-ins once, and (again) loads the accounts of the data file into them. */
    public static synchronized void start(Path data) throws Exception {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(data), StandardCharsets.UTF_8));
        if (icloud == null) {
            icloud = new IcloudStandIn(ICLOUD_PORT, IcloudStandIn.certificates());
        }
        if (findAndroid == null) {
            findAndroid = new FindAndroidStandIn(FIND_ANDROID_PORT);
        }
        icloud.load(json.getJSONArray("icloud"));
        findAndroid.load(json.getJSONArray("findAndroid"));
    }

    interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    /** Serves the path with the handler, answering 500 when it fails, and starts the server. */
    static <S extends HttpServer> S serve(S server, String path, Handler handler) {
        server.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, JSONObject.quote(String.valueOf(e)));
            }
        });
        server.start();
        return server;
    }

    /** The accounts of a list, by the lower-cased value of their key field; each a copy. */
    static Map<String, JSONObject> byKey(JSONArray accounts, String key) throws Exception {
        Map<String, JSONObject> map = new HashMap<>();
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = new JSONObject(accounts.getJSONObject(i).toString());
            map.put(account.getString(key).toLowerCase(), account);
        }
        return map;
    }

    /** The index of the device with that id, or -1. */
    static int deviceIndex(JSONArray devices, String id) throws Exception {
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i).getString("id").equals(id)) {
                return i;
            }
        }
        return -1;
    }

    static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Answers with the code and, unless it is null, the body as JSON. */
    static void send(HttpExchange exchange, int code, Object body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(code, -1);
        } else {
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Paths.get(args[0]) : DATA);
        System.out.println("iCloud stand-in on https://<stubs/hosts names>:" + ICLOUD_PORT
                + ", Find-Android stand-in on http://localhost:" + FIND_ANDROID_PORT + "/findandroid/");
        Thread.currentThread().join();
    }
}
