package push.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the operator's push-call server, which cannot be had: the server that holds, for a
 * SIP account, the device's push registration id and whether calls to it are to be pushed. A plain
 * HTTP server on 127.0.0.1 that takes the app's JSON posts
 * (method, pushid, osid, aplid, sipinfo, uuid, fqdn, ifver, pushflag). sipinfo is the account
 * ("sipid,password,telno") in AES/CBC under the key and IV that server and app share; the account
 * is its SIP id. "register" stores the registration id and push flag for the account and answers
 * regstatus "nothing" (no error); "get" answers the stored flag of the account, or "nothing" if it
 * has none. A post that lacks a field, or whose sipinfo does not decrypt, is answered with code
 * 400. Tests start it on a port that the system chooses and point the app's push-call server
 * setting at it, or on the port of the address that the app takes when it has no such setting.
 */
public class PushCallStandInServer {

    /** What the server holds for one account. */
    public static class Registration {
        public String pushId;
        public String pushFlag;
    }

    private static final String[] FIELDS = { "method", "pushid", "osid", "aplid", "sipinfo", "uuid", "fqdn",
            "ifver", "pushflag" };

    private HttpServer server;
    private final byte[] key;
    private final byte[] iv;
    private final Map<String, Registration> registrations = Collections.synchronizedMap(
            new HashMap<String, Registration>());
    private final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<JSONObject>());

    /** The AES key and IV that the app encrypts sipinfo with. */
    public PushCallStandInServer(String key, String iv) {
        this.key = key.getBytes(StandardCharsets.UTF_8);
        this.iv = iv.getBytes(StandardCharsets.UTF_8);
    }

    /** The posts received, in order. */
    public List<JSONObject> getRequests() {
        return new ArrayList<JSONObject>(requests);
    }

    /** The registration held for an account (its SIP id), or null. */
    public Registration getRegistration(String sipId) {
        return registrations.get(sipId);
    }

    public void start() throws IOException {
        start(0);
    }

    /** Listens on the given port of 127.0.0.1 (0: one the system chooses). */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            JSONObject in = new JSONObject(readAll(exchange.getRequestBody()));
            requests.add(in);
            String method = in.optString("method");
            JSONObject out = new JSONObject().put("method", method);
            for (String field : FIELDS) {
                if (!in.has(field)) {
                    send(exchange, out.put("code", 400).put("regstatus", "error"));
                    return;
                }
            }
            String account;
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
                account = new String(cipher.doFinal(Base64.getDecoder().decode(in.getString("sipinfo"))),
                        StandardCharsets.UTF_8).split(",")[0];
            } catch (Exception e) {
                send(exchange, out.put("code", 400).put("regstatus", "error"));
                return;
            }
            if (method.equals("register")) {
                Registration registration = new Registration();
                registration.pushId = in.getString("pushid");
                registration.pushFlag = in.getString("pushflag");
                registrations.put(account, registration);
                send(exchange, out.put("code", 200).put("regstatus", "nothing"));
            } else if (method.equals("get")) {
                Registration registration = registrations.get(account);
                send(exchange, out.put("code", 200).put("regstatus",
                        registration == null ? "nothing" : registration.pushFlag));
            } else {
                send(exchange, out.put("code", 400).put("regstatus", "error"));
            }
        } catch (JSONException e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, JSONObject answer) throws IOException {
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
