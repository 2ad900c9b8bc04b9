package chat.core.lib.base.settings.prefs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the chat server's user API over HTTP, which cannot be had. It runs on this
 * machine at the port of the configured server URL and answers from the state of the
 * ChatPreferences stand-in: the upload limits for the logged-in account, and the media files
 * its messages carry. Requests with other credentials get error 1 or 403.
 */
final class ChatHttpServer {
    /** Upload limits this server grants, in MB. */
    static final String IMAGE_LIMIT_MB = "2";
    static final String MEDIA_LIMIT_MB = "10";

    private static HttpServer server;

    private ChatHttpServer() {
    }

    /**
     * Starts the server for the URL (ws/wss/http/https) when it names this machine.
     */
    static synchronized void ensureStarted(String serverUrl) {
        if (server != null || serverUrl == null) {
            return;
        }
        URI uri = URI.create(serverUrl);
        if (!"127.0.0.1".equals(uri.getHost()) && !"localhost".equals(uri.getHost())) {
            return;
        }
        int port = uri.getPort() > 0 ? uri.getPort() : 80;
        String base = uri.getPath() == null ? "" : uri.getPath();
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext(base + "/userapi/getMaxFileUploadSize", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    maxFileUploadSize(exchange);
                }
            });
            server.createContext(base + "/userapi/download", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    download(exchange);
                }
            });
            server.start();
        } catch (IOException e) {
            // the port is taken: requests go to whatever listens there
            server = null;
        }
    }

    private static boolean authorized(String userId, String password, String cookie) {
        ChatPreferences.Account account = ChatPreferences.getInstance().getAccount();
        return ChatPreferences.isLoggedIn() && account.getUserId().equals(userId)
                && String.valueOf(account.getPassword()).equals(password) && account.getCookie().equals(cookie);
    }

    private static void maxFileUploadSize(HttpExchange exchange) throws IOException {
        String answer;
        try {
            JSONObject request = new JSONObject(new String(readAll(exchange.getRequestBody()), "UTF-8"));
            JSONObject json = new JSONObject();
            if (authorized(request.optString("auth_userId"), request.optString("auth_password"),
                    request.optString("auth_cookie"))) {
                json.put("error", 0);
                json.put("imageMaxUploadSizeMB", IMAGE_LIMIT_MB);
                json.put("maxUploadSizeMB", MEDIA_LIMIT_MB);
            } else {
                json.put("error", 1);
            }
            answer = json.toString();
        } catch (Exception e) {
            answer = "{\"error\":2}";
        }
        send(exchange, 200, answer.getBytes("UTF-8"));
    }

    private static void download(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        if (!authorized(query.get("auth_userId"), query.get("auth_password"), query.get("auth_cookie"))) {
            send(exchange, 403, new byte[0]);
            return;
        }
        String path = ChatPreferences.findMedia(query.get("serverfilename"));
        if (path == null || !new File(path).isFile()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        InputStream in = new FileInputStream(path);
        try {
            send(exchange, 200, readAll(in));
        } finally {
            in.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
