// Stand-in for the cloud sign-in service and its file service (stubs/servers): HTTPS on 127.0.0.1:443
// (one self-signed certificate for sso.mapvendor.example and www.mapcloud.example, key store
// stubs/servers/server.p12) and HTTP on 127.0.0.1:80. It signs in the users it is given with a
// login form and tickets, and stores uploaded files in memory for download.
package com.torrerio.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudServer {
    private static final String FILES = "/web/files/";

    private final HttpsServer https;
    private final HttpServer http;
    private final Map<String, String[]> users = new ConcurrentHashMap<>();     // e-mail: password, nickname
    private final Map<String, String> sessions = new ConcurrentHashMap<>();    // id: "" or the signed-in e-mail
    private final Map<String, String> forms = new ConcurrentHashMap<>();       // session id: lt
    private final Map<String, String> tickets = new ConcurrentHashMap<>();     // ticket: e-mail
    private final Map<String, String> uploads = new ConcurrentHashMap<>();     // upload id: file name
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();       // file id: bytes
    private final Map<String, String> downloads = new ConcurrentHashMap<>();   // download id: file id

    public CloudServer() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/servers/server.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        for (HttpServer server : new HttpServer[] {https, http}) {
            server.createContext("/", this::handle);
            server.start();
        }
    }

    public void addUser(String email, String nickname, String password) {
        users.put(email, new String[] {password, nickname});
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        String user = sessions.get(session(ex));
        boolean post = "POST".equals(ex.getRequestMethod());
        if (path.equals("/login")) {
            login(ex, post ? form(new String(body, StandardCharsets.UTF_8)) : null);
        } else if (path.equals("/shiro-cas")) {
            String email = tickets.remove(query(ex).getOrDefault("ticket", ""));
            if (email == null) {
                send(ex, 403, "{\"error\":\"unknown ticket\"}");
            } else {
                newSession(ex, email);
                ex.getResponseHeaders().add("Location", "https://www.mapcloud.example/");
                send(ex, 302, "");
            }
        } else if (path.equals("/services/security/logout")) {
            sessions.remove(session(ex));
            ex.getResponseHeaders().add("Location", "https://www.mapcloud.example/");
            send(ex, 301, "");
        } else if (user == null || user.isEmpty()) {
            send(ex, 401, "{\"error\":\"not signed in\"}");
        } else if (path.equals("/")) {
            send(ex, 200, "<html><body>" + users.get(user)[1] + "</body></html>");
        } else if (path.equals("/web/users/online.rjson")) {
            send(ex, 200, json("nickname", users.get(user)[1], "email", user));
        } else if (path.equals(FILES + "uploadid.json")) {
            String id = UUID.randomUUID().toString();
            uploads.put(id, query(ex).get("fileName"));
            send(ex, 200, json("uploadId", id));
        } else if (post && path.startsWith(FILES + "upload/") && uploads.remove(path.substring(FILES.length() + 7)) != null) {
            String fileId = UUID.randomUUID().toString();
            files.put(fileId, body);
            send(ex, 200, json("fileId", fileId));
        } else if (path.endsWith("/downloadid.json") && files.containsKey(path.substring(FILES.length(), path.length() - 16))) {
            String id = UUID.randomUUID().toString();
            downloads.put(id, path.substring(FILES.length(), path.length() - 16));
            send(ex, 200, json("downloadId", id));
        } else if (path.startsWith(FILES + "download/") && downloads.containsKey(path.substring(FILES.length() + 9))) {
            byte[] bytes = files.get(downloads.remove(path.substring(FILES.length() + 9)));
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        } else {
            send(ex, 404, "{\"error\":\"not found: " + path + "\"}");
        }
    }

    /** The login form; a post with a known user, the right password and the form's fields gets a ticket. */
    private void login(HttpExchange ex, Map<String, String> posted) throws IOException {
        String session = session(ex);
        if (posted != null && sessions.containsKey(session)) {
            String[] account = users.get(posted.get("username"));
            String lt = forms.get(session);
            if (account != null && account[0].equals(posted.get("password")) && lt != null && lt.equals(posted.get("lt"))
                    && "e1s1".equals(posted.get("execution")) && "submit".equals(posted.get("_eventId"))) {
                String ticket = "ST-" + UUID.randomUUID();
                tickets.put(ticket, posted.get("username"));
                forms.remove(session);
                ex.getResponseHeaders().add("Location", "http://www.mapcloud.example/shiro-cas?ticket=" + ticket);
                send(ex, 302, "");
                return;
            }
        }
        if (!sessions.containsKey(session)) {
            session = newSession(ex, "");
        }
        String lt = "LT-" + UUID.randomUUID();
        forms.put(session, lt);
        send(ex, 200, "<html><body><form method=\"post\">"
                + "<input name=\"username\"><input name=\"password\" type=\"password\">"
                + "<input type=\"hidden\" name=\"lt\" value=\"" + lt + "\">"
                + "<input type=\"hidden\" name=\"execution\" value=\"e1s1\">"
                + "<input type=\"hidden\" name=\"_eventId\" value=\"submit\"></form></body></html>");
    }

    private String newSession(HttpExchange ex, String email) {
        String id = UUID.randomUUID().toString().replace("-", "");
        sessions.put(id, email);
        ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
        return id;
    }

    private static String session(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        for (String part : cookie == null ? new String[0] : cookie.split(";")) {
            if (part.trim().startsWith("JSESSIONID=")) {
                return part.trim().substring(11);
            }
        }
        return "";
    }

    private static Map<String, String> query(HttpExchange ex) {
        String query = ex.getRequestURI().getRawQuery();
        return form(query == null ? "" : query);
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static String json(String... keysAndValues) {
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.append(i == 0 ? "" : ",").append(JSONObject.quote(keysAndValues[i])).append(':')
                    .append(JSONObject.quote(keysAndValues[i + 1]));
        }
        return json.append('}').toString();
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 0) {
            ex.getResponseHeaders().set("Content-Type", (body.startsWith("<") ? "text/html" : "application/json") + ";charset=UTF-8");
        }
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
