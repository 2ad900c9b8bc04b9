package push.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the operator's notice server, which cannot be had: the web server that publishes
 * the contents of each pushed notice as NAME/050plus_pushinfo_NUMBER.xml. A plain HTTP server on
 * 127.0.0.1 (port chosen by the system) that serves the notices published to it, as the XML
 * article the app parses (info-050plus with article-no, titles, date, type and informations in
 * Japanese and English); an unknown number is answered 404. Tests start it and point the app's
 * notice location setting at it.
 */
public class NoticeStandInServer {

    private HttpServer server;
    private final Map<String, String> notices = Collections.synchronizedMap(new HashMap<String, String>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    /** Publishes a plain notice (type 1) under its number; date as "yyyy-MM-dd HH:mm:ss". */
    public void publish(String number, String date, String titleJa, String titleEn, String infoJa, String infoEn) {
        notices.put(number, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<info-050plus>"
                + "<article-no>" + number + "</article-no>"
                + "<title-ja>" + titleJa + "</title-ja><title-en>" + titleEn + "</title-en>"
                + "<date>" + date + "</date><type>1</type>"
                + "<information-ja>" + infoJa + "</information-ja>"
                + "<information-en>" + infoEn + "</information-en></info-050plus>");
    }

    /** Paths requested, in order. */
    public List<String> getRequests() {
        return new ArrayList<String>(requests);
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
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
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        String name = path.substring(path.lastIndexOf('/') + 1);
        String xml = null;
        if (name.startsWith("050plus_pushinfo_") && name.endsWith(".xml")) {
            xml = notices.get(name.substring("050plus_pushinfo_".length(), name.length() - ".xml".length()));
        }
        if (xml == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
