/*
 * Stand-in for the VDI broker that RequestTask talks to (the real one starts desktops on other
 * machines and is not rebuilt here). Serves HTTPS on localhost with the self-signed certificate
 * in stubs/broker.p12 and answers /vdi/authmode and /vdi/desktop from the request and the
 * accounts that its caller adds. A desktop is Pending on its first request and OK after that.
 */
package com.qualavo.androidlauncher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class StubBroker {

    private static final char[] KEYSTORE_PASSWORD = "stubpass".toCharArray();

    private final HttpsServer mServer;
    private final Map<String, String> mPasswords = new ConcurrentHashMap<>();
    private final Map<String, List<String>> mDesktops = new ConcurrentHashMap<>();
    private final Map<String, String> mStarted = new ConcurrentHashMap<>();

    public StubBroker() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/broker.p12")) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(
                KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void addAccount(String user, String password, String... desktops) {
        mPasswords.put(user, password);
        mDesktops.put(user, Arrays.asList(desktops));
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            JSONObject request = new JSONObject(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject answer;
            if (path.equals("/vdi/authmode")) {
                answer = request.has("hwaddress") ? new JSONObject().put("status", "OK")
                        : error("msg", "Unknown device");
            } else if (path.equals("/vdi/desktop")) {
                answer = desktop(request);
            } else {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (JSONException e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    private JSONObject desktop(JSONObject request) throws JSONException {
        String user = request.optString("username");
        if (!request.optString("password").equals(mPasswords.get(user))) {
            return error("message", "Unknown user or wrong password");
        }
        List<String> desktops = mDesktops.get(user);
        String desktop = request.optString("desktop");
        if (!desktops.contains(desktop)) {
            if (desktops.size() > 1) {
                return new JSONObject().put("status", "SelectDesktop")
                        .put("message", String.join(",", desktops));
            }
            desktop = desktops.get(0);
        }
        String key = user + "/" + desktop;
        if (mStarted.putIfAbsent(key, UUID.randomUUID().toString()) == null) {
            return new JSONObject().put("status", "Pending");
        }
        return new JSONObject().put("status", "OK")
                .put("spice_address", "localhost")
                .put("spice_port", 5900 + desktops.indexOf(desktop))
                .put("spice_password", mStarted.get(key))
                .put("use_ws", false)
                .put("enable_power_actions", true);
    }

    private static JSONObject error(String field, String text) throws JSONException {
        return new JSONObject().put("status", "Error").put(field, text);
    }
}
