/*
 * Stand-in for the app's Find-Android backend, which no machine here reaches: plain HTTP on this
 * machine under /findandroid/. It keeps accounts (e-mail, PIN, devices) and answers each call with
 * {"status":"success"} or another status, computed from them.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

public class FindAndroidStandIn {
    public final HttpServer server;
    private Map<String, JSONObject> accounts = new HashMap<>();

    public FindAndroidStandIn(int port) throws Exception {
        server = StandIns.serve(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0),
                "/findandroid/", this::handle);
    }

    synchronized void load(JSONArray list) throws Exception {
        accounts = StandIns.byKey(list, "email");
    }

    private synchronized void handle(HttpExchange exchange) throws Exception {
        String call = exchange.getRequestURI().getPath().substring("/findandroid/".length());
        JSONObject request = new JSONObject(StandIns.body(exchange));
        JSONObject account = accounts.get(request.getString("email").toLowerCase());
        JSONObject answer = new JSONObject().put("status", "success");
        if (account == null) {
            answer.put("status", "unknown_account");
        } else if (call.equals("request_pin_reminder")) {
            account.put("reminders", account.optInt("reminders") + 1);
        } else if (!account.getString("pin").equals(request.optString("pin"))) {
            answer.put("status", "wrong_pin");
        } else if (call.equals("request_location")) {
            answer.put("devices", account.getJSONArray("devices"));
        } else if (call.equals("request_pin_change")) {
            account.put("pin", request.getString("new_pin"));
        } else if (call.equals("request_ring_device") || call.equals("delete_device")) {
            JSONArray devices = account.getJSONArray("devices");
            int index = StandIns.deviceIndex(devices, request.getString("deviceId"));
            if (index < 0) {
                answer.put("status", "unknown_device");
            } else if (call.equals("delete_device")) {
                devices.remove(index);
            } else {
                devices.getJSONObject(index).put("rings", devices.getJSONObject(index).optInt("rings") + 1);
            }
        } else {
            StandIns.send(exchange, 404, new JSONObject().put("status", "unknown_call"));
            return;
        }
        StandIns.send(exchange, 200, answer);
    }

}
