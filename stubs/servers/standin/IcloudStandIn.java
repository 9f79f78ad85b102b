/*
 * Stand-in for Apple's iCloud services, which no machine here reaches: HTTPS on this machine, with
 * a CA (trusted by this JVM) and a leaf certificate that names every host of stubs/hosts. It keeps
 * Apple IDs (password, the host their account lives on, a two-factor code, a locked flag, devices)
 * and serves the REST calls (Basic auth; 401, 403, 330 to the account's host, or 200 with a
 * session cookie), the partition and find-me calls that need that cookie, the web login, code
 * validation and logout.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class IcloudStandIn {
    public static final String REDIRECT_HEADER = "X-Apple-MMe-Host";
    static final String SESSION_COOKIE = "session";
    private static final Pattern REST = Pattern.compile("/fmipservice/device/[^/]+/(initClient|refreshClient|playSound)");
    private static final Pattern CODE = Pattern.compile("\"(?:code|verificationCode)\"\\s*:\\s*\"(\\w+)\"");
    private static final Pattern TOKEN = Pattern.compile(SESSION_COOKIE + "=([^;]+)");
    private static final String TRUST_STORE_PASSWORD = "stand-in";

    public final HttpsServer server;
    private Map<String, JSONObject> accounts = new HashMap<>();
    private final Map<String, JSONObject> sessions = new HashMap<>();

    private static HeldCertificate ca;

    /**
     * A CA whose name holds the issuer names that the app trusts, and a leaf it signs. The CA is
     * made once and becomes the system trust store of this JVM, as if installed on the device.
     */
    public static synchronized HandshakeCertificates certificates() throws Exception {
        if (ca == null) {
            ca = new HeldCertificate.Builder()
                    .certificateAuthority(0)
                    .commonName("Stand-in Issuing CA")
                    .build();
            KeyStore trustStore = KeyStore.getInstance("PKCS12");
            trustStore.load(null, null);
            trustStore.setCertificateEntry("stand-in-ca", ca.certificate());
            Path file = Files.createTempFile("stand-in-ca", ".p12");
            file.toFile().deleteOnExit();
            try (OutputStream out = Files.newOutputStream(file)) {
                trustStore.store(out, TRUST_STORE_PASSWORD.toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", file.toString());
            System.setProperty("javax.net.ssl.trustStorePassword", TRUST_STORE_PASSWORD);
        }
        HeldCertificate.Builder leaf = new HeldCertificate.Builder().signedBy(ca).commonName("icloud stand-in");
        for (String line : Files.readAllLines(Paths.get(System.getProperty("jdk.net.hosts.file", "stubs/hosts")))) {
            String[] names = line.trim().split("\\s+");
            for (int i = 1; i < names.length && !line.startsWith("#"); i++) {
                leaf.addSubjectAlternativeName(names[i]);
            }
        }
        return new HandshakeCertificates.Builder().heldCertificate(leaf.build(), ca.certificate()).build();
    }

    public IcloudStandIn(int port, HandshakeCertificates certificates) throws Exception {
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(certificates.sslContext()));
        server = StandIns.serve(https, "/", this::handle);
    }

    synchronized void load(JSONArray appleIds) throws Exception {
        accounts = StandIns.byKey(appleIds, "appleId");
        sessions.clear();
    }

    private synchronized void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String body = StandIns.body(exchange);
        Matcher rest = REST.matcher(path);
        if (rest.matches()) {
            rest(exchange, host, rest.group(1), body);
        } else if (path.equals("/setup/ws/1/accountLogin")) {
            JSONObject login = new JSONObject(body);
            JSONObject account = accounts.get(login.getString("apple_id").toLowerCase());
            if (account == null || !account.getString("password").equals(login.getString("password"))) {
                StandIns.send(exchange, 401, new JSONObject().put("error", "invalid credentials"));
            } else if (account.optBoolean("locked")) {
                StandIns.send(exchange, 403, new JSONObject().put("error", "account locked"));
            } else {
                // The code is the fixed one from the data file and becomes valid again at every
                // login, where Apple sends a new code to a trusted device each time.
                account.put("codePending", account.has("code"));
                exchange.getResponseHeaders().add("Set-Cookie", newSession(account) + "; Domain=icloud.test");
                StandIns.send(exchange, 200, new JSONObject()
                        .put("dsInfo", new JSONObject().put("dsid", Integer.toString(account.getString("appleId").hashCode() & 0xffffff))
                                .put("appleId", account.getString("appleId")))
                        .put("hsaChallengeRequired", account.has("code"))
                        .put("webservices", new JSONObject().put("findme",
                                new JSONObject().put("url", "https://" + account.getString("host") + ":443"))));
            }
        } else if (path.equals("/appleauth/auth/verify/trusteddevice/securitycode")) {
            Matcher code = CODE.matcher(body);
            String given = code.find() ? code.group(1) : null;
            JSONObject session = session(exchange);
            for (JSONObject account : accounts.values()) {
                if (account.optBoolean("codePending") && (session == null || session == account)
                        && account.getString("code").equals(given)) {
                    account.put("codePending", false);
                    StandIns.send(exchange, 204, null);
                    return;
                }
            }
            StandIns.send(exchange, 400, new JSONObject().put("error", "wrong code"));
        } else if (path.equals("/setup/ws/1/logout")) {
            sessions.remove(token(exchange));
            StandIns.send(exchange, 200, new JSONObject().put("success", true));
        } else if (path.startsWith("/fmipservice/client/")) {
            // the partition calls and the find-me calls under /web/ both need the session cookie
            JSONObject account = session(exchange);
            if (account == null) {
                StandIns.send(exchange, 401, new JSONObject().put("error", "no session"));
            } else {
                devices(exchange, account, path.endsWith("/playSound"), body);
            }
        } else {
            StandIns.send(exchange, 404, new JSONObject().put("error", "not found"));
        }
    }

    private void rest(HttpExchange exchange, String host, String call, String body) throws Exception {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String[] credentials = auth == null ? new String[0]
                : new String(Base64.getDecoder().decode(auth.replaceFirst("^Basic ", "")), StandardCharsets.UTF_8).split(":", 2);
        JSONObject account = credentials.length == 2 ? accounts.get(credentials[0].toLowerCase()) : null;
        if (account == null || !account.getString("password").equals(credentials[1])) {
            StandIns.send(exchange, 401, null);
        } else if (account.optBoolean("locked")) {
            StandIns.send(exchange, 403, null);
        } else if (!account.getString("host").equals(host)) {
            exchange.getResponseHeaders().set(REDIRECT_HEADER, account.getString("host"));
            StandIns.send(exchange, 330, new JSONObject());
        } else {
            if (call.equals("initClient")) {
                account.put("codePending", account.has("code"));
            }
            exchange.getResponseHeaders().add("Set-Cookie", newSession(account));
            devices(exchange, account, call.equals("playSound"), body);
        }
    }

    /** Answers with the account's devices; a play sound first records the sound on its device. */
    private void devices(HttpExchange exchange, JSONObject account, boolean playSound, String body) throws Exception {
        JSONArray devices = account.getJSONArray("devices");
        if (playSound) {
            int index = StandIns.deviceIndex(devices, new JSONObject(body).getString("device"));
            if (index < 0) {
                StandIns.send(exchange, 404, new JSONObject().put("error", "no such device"));
                return;
            }
            JSONObject device = devices.getJSONObject(index);
            device.put("soundsPlayed", device.optInt("soundsPlayed") + 1);
            devices = new JSONArray().put(device);
        }
        StandIns.send(exchange, 200, new JSONObject()
                .put("userInfo", new JSONObject().put("appleId", account.getString("appleId")))
                .put("statusCode", "200")
                .put("content", devices));
    }

    private String newSession(JSONObject account) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, account);
        return SESSION_COOKIE + "=" + token + "; Path=/; Max-Age=3600; Secure; HttpOnly";
    }

    private String token(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        Matcher token = TOKEN.matcher(cookies == null ? "" : cookies);
        return token.find() ? token.group(1) : null;
    }

    private JSONObject session(HttpExchange exchange) {
        return sessions.get(token(exchange));
    }
}
