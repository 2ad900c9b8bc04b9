package oss.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the operator's account (OSS) server, which cannot be had. A plain HTTP server on
 * 127.0.0.1 (port chosen by the system) that answers the form pages the app posts to
 * (/sFMCWeb/.../NAME.aspx) with the XML its parsers read: resCd, resMsg, errCd and the fields of
 * each page, computed from the posted form and the accounts it holds. An unknown 050 number is
 * refused with E1021, a wrong password at sign-in with E1031, a page needing a sign-in session
 * without one with E4000; a page's own refusals carry the response and error codes that its
 * screen handles for that case. In maintenance every page answers 503. A sign-up (RgtKyk) adds the account and opens
 * its session; its number counts as verified once the passcode registered on IpDnwBngAuth is
 * called in (callInWithPasscode, what the user's phone call does). It also serves the version descriptor at
 * /version/update.xml and the card page at /card. Tests start it and point the app's OSS server setting at it.
 */
public class OssStandInServer {

    /** One account of the server. */
    public static class Account {
        public String no050;
        public String password;
        /** Issued by the password mail request; signing in with it gives passState 3. */
        public String tempPassword;
        /** 1 in service, 3 cancelled, 4 out of service. */
        public int cancelUm = 1;
        public boolean numElemAuth;
        public String mailAd = "user@example.com";
        public String contactNm = "0312345678";
        public String postNm = "1000001";
        public String adCd = "13101001000";
        public String address = "東京都千代田区千代田";
        public String banchi = "１番地";
        /**
         * How the account pays: "02" and "03" by card (set at sign-up, "03" once a card is changed);
         * "02" with a billing number.
         */
        public String payMeans = "01";
        public String sipServer = "127.0.0.1";
        public String sipPort = "5060";
        /** The passcode registered for the number's check; the check is done once it is called in. */
        public String passCd;
        public boolean numberVerified = true;

        Account(String no050, String password) {
            this.no050 = no050;
            this.password = password;
        }

        /** A 9-digit id derived from the number. */
        String distingId() {
            return no050.substring(2);
        }
    }

    private HttpServer server;
    private final Map<String, Account> accounts = Collections.synchronizedMap(new HashMap<String, Account>());
    private final Map<String, String> sessions = Collections.synchronizedMap(new HashMap<String, String>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private int latestVersionCode = 1;
    private long checkIntervalMillis = 86400000L;
    private boolean maintenance;

    public Account addAccount(String no050, String password) {
        Account account = new Account(no050, password);
        accounts.put(no050, account);
        return account;
    }

    /** The version the descriptor announces. */
    public void setLatestVersion(int versionCode, long checkIntervalMillis) {
        this.latestVersionCode = versionCode;
        this.checkIntervalMillis = checkIntervalMillis;
    }

    /** While in maintenance every page answers 503. */
    public void setMaintenance(boolean maintenance) {
        this.maintenance = maintenance;
    }

    public Account getAccount(String no050) {
        return accounts.get(no050);
    }

    /**
     * The user calls the verification line from the contact number and keys in the passcode: a
     * number whose registered passcode matches is verified.
     */
    public boolean callInWithPasscode(String no050, String passCd) {
        Account account = accounts.get(no050);
        if (account == null || account.passCd == null || !account.passCd.equals(passCd)) {
            return false;
        }
        account.numberVerified = true;
        return true;
    }

    /** Page names (or paths) received, in order. */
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
        try {
            if (path.equals("/version/update.xml")) {
                requests.add(path);
                send(exchange, 200, versionXml(), null);
                return;
            }
            if (path.equals("/card")) {
                // The card page that the app opens in a browser, for a session of the named account:
                // a form that sends the new card to UpdateUsrCardInf under that session.
                requests.add(path);
                String raw = exchange.getRequestURI().getRawQuery();
                Map<String, String> query = parseForm(raw == null ? "" : raw);
                String no050 = sessions.get(query.get("sessionId"));
                Account account = no050 == null ? null : accounts.get(no050);
                if (account == null || !account.distingId().equals(query.get("distingId"))) {
                    send(exchange, 403, "", null);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                send(exchange, 200, "<html lang=\"" + ("ja".equals(query.get("lang")) ? "ja" : "en") + "\"><body><p>"
                        + account.no050 + "</p><form method=\"post\" action=\"/sFMCWeb/other/UpdateUsrCardInf.aspx\">"
                        + "<input name=\"creditNm\"><input name=\"creditEx\"><input type=\"submit\"></form></body></html>",
                        query.get("sessionId"));
                return;
            }
            if (!path.startsWith("/sFMCWeb/") || !path.endsWith(".aspx")) {
                requests.add(path);
                send(exchange, 404, "", null);
                return;
            }
            String page = path.substring(path.lastIndexOf('/') + 1, path.length() - ".aspx".length());
            requests.add(page);
            if (maintenance) {
                send(exchange, 503, "", null);
                return;
            }
            Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            String[] newSession = new String[1];
            Map<String, Object> out = answer(page, form, sessionOf(cookie), newSession);
            if (page.equals("StartKnrMnu") && newSession[0] == null) {
                // A refused sign-in still opens a session, one that belongs to no account.
                newSession[0] = Long.toString(System.nanoTime(), 36) + "000000000000000000000000".substring(0, 12);
            }
            if (out == null) {
                send(exchange, 404, "", null);
            } else {
                send(exchange, 200, toXml(out), newSession[0]);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "", null);
        }
    }

    private String sessionOf(String cookie) {
        if (cookie == null) {
            return null;
        }
        for (String part : cookie.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("ASP.NET_SessionId")) {
                return sessions.get(kv[1]);
            }
        }
        return null;
    }

    /**
     * The answer of one page, or null for a page this server does not know.
     */
    private Map<String, Object> answer(String page, Map<String, String> form, String sessionNo050, String[] newSession) {
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        switch (page) {
            case "SearchAddr":
                return searchAddress(form.get("postNm"), out);
            case "GetIpDnwBng":
                return freeNumbers(form.get("getNmKd"), form.get("underFore"), out);
            case "UpdateUsrInf":
            case "UpdateAuthInf":
            case "UpdateUsrCardInf":
            case "DeleteKyk":
            case "IpDnwBngAuth":
            case "SykiSkyInf": {
                Account account = sessionNo050 != null ? accounts.get(sessionNo050) : null;
                if (account == null) {
                    return error(out, "E4000", null);
                }
                switch (page) {
                    case "UpdateUsrInf":
                        return updateUser(account, form, out);
                    case "UpdateAuthInf":
                        if (!account.password.equals(form.get("oPw050"))) {
                            // The current password does not match.
                            return error(out, "E3011", "E0314");
                        }
                        account.password = form.get("nPw050");
                        return ok(out);
                    case "UpdateUsrCardInf":
                        String card = form.get("creditNm");
                        if (card == null || !card.matches("[0-9]{14,16}") || form.get("creditEx") == null) {
                            // The card is refused.
                            return error(out, "E3014", "E0341");
                        }
                        account.payMeans = "03";
                        return ok(out);
                    case "DeleteKyk":
                        // The contract is cancelled; the next state check reports it.
                        account.cancelUm = 3;
                        return ok(out);
                    case "IpDnwBngAuth": {
                        String passCd = form.get("passCd");
                        if (passCd == null || !passCd.matches("[0-9]{4,8}")) {
                            return error(out, "E3031", passCd == null || passCd.isEmpty() ? "E0271" : "E0272");
                        }
                        account.passCd = passCd;
                        return ok(out);
                    }
                    default:
                        return bill(account, form, out);
                }
            }
            case "RgtKyk":
                return register(form, out, newSession);
            default:
                break;
        }
        Account account = accounts.get(form.get("no050"));
        if (account == null) {
            return error(out, "E1021", null);
        }
        switch (page) {
            case "KrPwdHkko":
                if (!account.mailAd.equals(form.get("mailAd"))) {
                    // The mail address is not the account's.
                    return error(out, "E3037", "E0175");
                }
                account.tempPassword = "t" + Integer.toHexString((account.no050 + account.password).hashCode() & 0xfffffff);
                return ok(out);
            case "RgtHonPwd":
                if (account.tempPassword == null || !account.tempPassword.equals(form.get("tmpPw050"))) {
                    return error(out, "E1031", null);
                }
                account.password = form.get("realPw050");
                account.tempPassword = null;
                return ok(out);
            case "ForcePwdChange":
                if (!account.password.equals(form.get("oPw050"))) {
                    return error(out, "E1031", null);
                }
                account.password = form.get("nPw050");
                return ok(out);
            default:
                break;
        }
        String pw = form.get("pw050");
        boolean temp = account.tempPassword != null && account.tempPassword.equals(pw);
        if (!temp && !account.password.equals(pw)) {
            return error(out, "E1031", null);
        }
        switch (page) {
            case "StartKnrMnu": {
                String sessionId = newSessionId(account);
                sessions.put(sessionId, account.no050);
                newSession[0] = sessionId;
                ok(out);
                out.put("passState", temp ? "3" : "1");
                out.put("sessionId", sessionId);
                out.put("userInfo", userInfo(account));
                out.put("numElemAuthInfo", numElemAuthInfo(account));
                return out;
            }
            case "TelCallHkko":
                ok(out);
                out.put("frdCdMailInFlg", "0");
                out.put("tranGwAd", account.sipServer);
                out.put("payTranGwPNm", account.sipPort);
                out.put("freeTranGwPNm", account.sipPort);
                out.put("nicNm", account.no050);
                out.put("pingTm", "30");
                out.put("pongTm", "10");
                out.put("cancelUm", String.valueOf(account.cancelUm));
                out.put("accessDTime", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
                return out;
            case "UsrStateChk":
                ok(out);
                out.put("userAppState", temp ? "2" : "0");
                out.put("rNo050", account.no050);
                out.put("rDistingId", account.distingId());
                out.put("numElemAuthInfo", numElemAuthInfo(account));
                return out;
            case "AuthStateChk":
                // 01 no passcode yet, 02 passcode registered and not yet called in, 10 verified.
                ok(out);
                out.put("status", account.numberVerified ? "10" : account.passCd == null ? "01" : "02");
                return out;
            case "InitSet":
                ok(out);
                out.put("sipID", sipId(account));
                out.put("sipPwd", String.format("%08x", account.password.hashCode()).substring(0, 8));
                out.put("tranGwAd", account.sipServer);
                out.put("payTranGwPNm", account.sipPort);
                out.put("freeTranGwPNm", account.sipPort);
                out.put("nicNm", account.no050);
                out.put("pingTm", "30");
                out.put("pongTm", "10");
                out.put("ticketEx", "");
                out.put("frdCd", sipId(account).toUpperCase());
                out.put("chargPlan", "01");
                out.put("rNo050", account.no050);
                out.put("rDistingId", account.distingId());
                return out;
            case "ReleaseNumElemAuth":
                account.numElemAuth = false;
                return ok(out);
            default:
                if (page.contains("NumElem")) {
                    // Begin pages start the second step; the others report it done.
                    if (!page.endsWith("Begin")) {
                        account.numElemAuth = true;
                        ok(out);
                        if (page.contains("SMS")) {
                            out.put("smsAuthInfo", Collections.singletonMap("smsAuthState", "01"));
                        } else {
                            out.put("vpAuthInfo", Collections.singletonMap("vpAuthState", "01"));
                        }
                        out.put("userInfo", userInfo(account));
                        out.put("numElemAuthInfo", numElemAuthInfo(account));
                        return out;
                    }
                    return ok(out);
                }
                return null;
        }
    }

    private Map<String, Object> userInfo(Account account) {
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("userDv", "1");
        info.put("chargPlan", "01");
        info.put("optServNm", "1");
        info.put("optServCd", "1");
        info.put("contractUm", "1");
        info.put("campCdNm", "0");
        info.put("no050", account.no050);
        info.put("kanjSei", "山田");
        info.put("kanjMei", "太郎");
        info.put("kanaSei", "ヤマダ");
        info.put("kanaMei", "タロウ");
        info.put("postNm", account.postNm);
        info.put("adCd", account.adCd);
        info.put("address", account.address);
        info.put("banchi", account.banchi);
        info.put("tatenm", "");
        info.put("contactNm", account.contactNm);
        info.put("mailAd", account.mailAd);
        info.put("reqNoticeMail", "2");
        info.put("payMeans", account.payMeans);
        info.put("agentCd", "");
        info.put("rDistingId", account.distingId());
        info.put("chargReferID", ("CR" + account.no050 + "000").substring(0, 16));
        info.put("demdBaseYM", new SimpleDateFormat("yyyyMM").format(new Date()));
        // the billing number that means 02 comes with, and only it
        info.put("skyNNo", "02".equals(account.payMeans) ? "B" + account.distingId() : "");
        info.put("lastLoginDate", new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date()));
        return info;
    }

    private Map<String, Object> numElemAuthInfo(Account account) {
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("numElemAuthState", account.numElemAuth ? "1" : "0");
        info.put("contactNm", account.contactNm);
        return info;
    }

    private Map<String, Object> searchAddress(String postNm, Map<String, Object> out) {
        if (postNm == null || !postNm.matches("[0-9]{7}")) {
            return error(out, "E3010", "E0041");
        }
        ok(out);
        // Two addresses for a code ending in 0, one otherwise; the address code follows the postal code.
        int count = postNm.endsWith("0") ? 2 : 1;
        out.put("addrCnt", String.valueOf(count));
        List<String> addresses = new ArrayList<String>();
        List<String> codes = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            addresses.add("東京都千代田区" + (i == 0 ? "千代田" : "丸の内"));
            codes.add(postNm + "000" + i);
        }
        out.put("address", addresses);
        out.put("adCd", codes);
        return out;
    }

    private Map<String, Object> freeNumbers(String kind, String lower4, Map<String, Object> out) {
        List<String> numbers = new ArrayList<String>();
        if ("1".equals(kind)) {
            if (lower4 == null || !lower4.matches("[0-9]{4}")) {
                return error(out, "E3002", "E0021");
            }
            String no050 = "0502000" + lower4;
            if (!accounts.containsKey(no050)) {
                numbers.add(no050);
            }
        } else {
            for (int i = 0; numbers.size() < 3; i++) {
                String no050 = String.format("050300%05d", i);
                if (!accounts.containsKey(no050)) {
                    numbers.add(no050);
                }
            }
        }
        ok(out);
        out.put("no050Cnt", String.valueOf(numbers.size()));
        out.put("no050", numbers);
        return out;
    }

    private Map<String, Object> updateUser(Account account, Map<String, String> form, Map<String, Object> out) {
        String contactNm = form.get("contactNm");
        if (contactNm == null || !contactNm.matches("[0-9]{10,11}")) {
            return error(out, "E3010", "E0161");
        }
        account.postNm = form.get("postNm");
        account.adCd = form.get("adCd");
        account.address = form.get("address");
        account.banchi = form.get("banchi");
        account.contactNm = contactNm;
        account.mailAd = form.get("mailAd");
        ok(out);
        out.put("numElemAuthInfo", numElemAuthInfo(account));
        return out;
    }

    private Map<String, Object> bill(Account account, Map<String, String> form, Map<String, Object> out) {
        String ym = form.get("inDemdYM");
        if (ym == null || !ym.matches("[0-9]{6}")) {
            return error(out, "E3018", "E0501");
        }
        ok(out);
        out.put("demdYM", ym);
        out.put("demdNo", ym + account.no050.substring(5));
        out.put("chargReferID", ("CR" + account.no050 + "000").substring(0, 16));
        out.put("demdCnt", "2");
        out.put("showOrder", list("1", "2"));
        out.put("demdName", list("基本料", "通話料"));
        out.put("taxName", list("", ""));
        out.put("demdSum", list("300", "120"));
        out.put("demdTotal", "420");
        return out;
    }

    private Map<String, Object> register(Map<String, String> form, Map<String, Object> out, String[] newSession) {
        String no050 = form.get("no050");
        String pw = form.get("pw050");
        if (no050 == null || !no050.matches("050[0-9]{8}") || pw == null || pw.length() == 0) {
            return error(out, "E3004", "E0081");
        }
        if (accounts.containsKey(no050)) {
            return error(out, "E3004", "E0082");
        }
        Account account = addAccount(no050, pw);
        account.numberVerified = false;
        account.mailAd = form.get("mailAd");
        account.contactNm = form.get("contactNm");
        account.postNm = form.get("postNm");
        account.adCd = form.get("adCd");
        account.address = form.get("address");
        account.banchi = form.get("banchi");
        account.payMeans = form.get("payMeans");
        // The pre-registration opens the session that the passcode page belongs to.
        newSession[0] = newSessionId(account);
        sessions.put(newSession[0], no050);
        ok(out);
        out.put("no050", no050);
        out.put("distingId", account.distingId());
        return out;
    }

    private static List<String> list(String... values) {
        List<String> list = new ArrayList<String>();
        Collections.addAll(list, values);
        return list;
    }

    private static String sipId(Account account) {
        return ("s" + account.no050.substring(4)).substring(0, 8);
    }

    private String newSessionId(Account account) {
        String base = Long.toString(System.nanoTime(), 36) + Integer.toString(account.no050.hashCode() & 0x7fffffff, 36);
        StringBuilder sb = new StringBuilder(base);
        while (sb.length() < 24) {
            sb.append('0');
        }
        return sb.substring(0, 24);
    }

    private static Map<String, Object> ok(Map<String, Object> out) {
        out.put("resCd", "N0000");
        out.put("resMsg", "");
        return out;
    }

    private static Map<String, Object> error(Map<String, Object> out, String resCd, String errCd) {
        out.put("resCd", resCd);
        out.put("resMsg", "");
        if (errCd != null) {
            out.put("errCd", errCd);
        }
        return out;
    }

    private String versionXml() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><upd><xmlver>1</xmlver><vercode>" + latestVersionCode
                + "</vercode><updwrite><![CDATA[新しいバージョンがあります。]]></updwrite>"
                + "<updwrite-en><![CDATA[A new version is available.]]></updwrite-en>"
                + "<link><![CDATA[http://127.0.0.1/ja]]></link><link-en><![CDATA[http://127.0.0.1/en]]></link-en>"
                + "<interval>" + checkIntervalMillis + "</interval></upd>";
    }

    private static String toXml(Map<String, Object> out) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><result>");
        appendFields(sb, out);
        return sb.append("</result>").toString();
    }

    @SuppressWarnings("unchecked")
    private static void appendFields(StringBuilder sb, Map<String, Object> fields) {
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            Object value = e.getValue();
            if (value instanceof List) {
                for (Object item : (List<Object>) value) {
                    element(sb, e.getKey(), item);
                }
            } else {
                element(sb, e.getKey(), value);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void element(StringBuilder sb, String name, Object value) {
        sb.append('<').append(name).append('>');
        if (value instanceof Map) {
            appendFields(sb, (Map<String, Object>) value);
        } else {
            sb.append(String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;"));
        }
        sb.append("</").append(name).append('>');
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : null);
        }
        return form;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            bytes.write(buf, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String body, String sessionId) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (!exchange.getResponseHeaders().containsKey("Content-Type")) {
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        }
        if (sessionId != null) {
            exchange.getResponseHeaders().add("Set-Cookie", "ASP.NET_SessionId=" + sessionId + "; path=/; HttpOnly");
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length != 0) {
            OutputStream os = exchange.getResponseBody();
            os.write(bytes);
            os.close();
        }
        exchange.close();
    }
}
