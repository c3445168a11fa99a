// Stand-in for the portal: a server on 127.0.0.1 serving the mobile API from the state that it keeps.
// The system property portal.url sends https requests to the last one started.
package example.portal;

import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;

public final class PortalServer {
    private final JSONObject config;
    private final Map<String, Integer> logins = new Hashtable<>();
    private final Map<String, String> csrf = new Hashtable<>();
    private final Map<Integer, String> tokens = new Hashtable<>();
    private final Map<Integer, JSONArray> notices = new Hashtable<>();

    public PortalServer(JSONObject config) throws IOException {
        this.config = config;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/mobile-v238/workforce-v249.php", this::serve);
        server.start();
        System.setProperty("portal.url", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new URL(System.getProperty("portal.url") + url.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // Set once per JVM; it reads the property on each request.
        }
    }

    // A fresh login cookie, as the sign-in page sets it.
    public String login(int account) {
        String cookie = "__Host-VIIT_STAFF_LOGIN=" + UUID.randomUUID();
        logins.put(cookie, account);
        return cookie;
    }

    public void notice(int account, int id, String title, String text) {
        notices.computeIfAbsent(account, none -> new JSONArray())
                .put(new JSONObject(Map.of("id", id, "title", title, "text", text)));
    }

    public String token(int account) {
        return tokens.get(account);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String login = null;
        for (String cookie : String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")).split(";")) {
            if (logins.containsKey(cookie.trim())) login = cookie.trim();
        }
        Uri query = Uri.parse(exchange.getRequestURI().toString());
        boolean post = "POST".equals(exchange.getRequestMethod()), bind = query.getQueryParameter("bind") != null;
        Map<String, Object> reply = Map.of("ok", true);
        int status = 200;
        if (!post && !bind && query.getQueryParameter("notices") == null) {
            reply = Map.of("config", config);
        } else if (login == null) {
            status = 401;
        } else if (post) {
            Uri body = Uri.parse("?" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String expected = csrf.get(login);
            if (expected == null || !expected.equals(body.getQueryParameter("_csrf_token"))) status = 403;
            else tokens.put(logins.get(login), body.getQueryParameter("token"));
        } else if (bind) {
            csrf.put(login, UUID.randomUUID().toString());
            exchange.getResponseHeaders().add("Set-Cookie", "VIIT_SESSION=" + UUID.randomUUID());
            reply = Map.of("ok", true, "account_id", logins.get(login), "csrf", csrf.get(login));
        } else {
            reply = Map.of("notices", notices.getOrDefault(logins.get(login), new JSONArray()));
        }
        byte[] bytes = new JSONObject(reply).toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
