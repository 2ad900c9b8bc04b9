package sip;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Header names and their numeric ids. An id is flags << 24 | kind << 16 | index: the index orders
 * the known headers; the kind picks the value class HeaderField parses into (1 by id, 2 text,
 * 3 string with parameters, 4 token, 5 kept raw, 6 and 7 address, 8 number, 9 delta seconds); the
 * flags are 1 single value, 2 has a compact form, 4 may hold several values, 8 several values go on
 * one line, comma separated. Unknown names get a raw id of their own on first use.
 */
public class HeaderNames {

    private static final Object[][] KNOWN = {
        {"Accept", 0xc030001}, {"Accept-Contact", 0xe030002, "a"}, {"Accept-Encoding", 0xc020003},
        {"Accept-Language", 0xc020004}, {"Accept-Resource-Priority", 0xc020005}, {"Alert-Info", 0xc030006},
        {"Allow", 0xc020007}, {"Allow-Events", 0xe020008, "u"}, {"Authentication-Info", 0x10009},
        {"Authorization", 0x1000a}, {"Call-ID", 0x302000b, "i"}, {"Call-Info", 0xc03000c},
        {"Contact", 0xe06000d, "m"}, {"Content-Disposition", 0x3000e}, {"Content-Encoding", 0xe02000f, "e"},
        {"Content-Language", 0xc020010}, {"Content-Length", 0x3080011, "l"}, {"Content-Type", 0x3030012, "c"},
        {"CSeq", 0x1010013}, {"Date", 0x1020014}, {"Encryption", 0x30015}, {"Error-Info", 0xc030016},
        {"Event", 0x2030017, "o"}, {"Expires", 0x1080018}, {"From", 0x3060019, "f"},
        {"History-Info", 0xc07001a}, {"Identity", 0x302001b, "y"}, {"Identity-Info", 0x303001c, "n"},
        {"In-Reply-To", 0xc02001d}, {"Join", 0x103001e}, {"Max-Breadth", 0x108001f},
        {"Max-Forwards", 0x1080020}, {"MIME-Version", 0x1020021}, {"Min-Expires", 0x1080022},
        {"Min-SE", 0x1090023}, {"Organization", 0x1020024}, {"P-Access-Network-Info", 0x30025},
        {"P-Answer-State", 0x30026}, {"P-Asserted-Identity", 0xc060027}, {"P-Associated-URI", 0xc070028},
        {"P-Called-Party-ID", 0x1060029}, {"P-Charging-Function-Addresses", 0x3002a},
        {"P-Charging-Vector", 0x3002b}, {"P-Early-Media", 0xc02002c}, {"P-Media-Authorization", 0xc02002d},
        {"P-Preferred-Identity", 0xc06002e}, {"P-Profile-Key", 0x106002f}, {"P-Served-User", 0x1060030},
        {"P-Visited-Network-ID", 0xc030031}, {"Path", 0xc070032}, {"Priority", 0x1040033},
        {"Privacy", 0x40034}, {"Proxy-Authenticate", 0x10035}, {"Proxy-Authorization", 0x10036},
        {"Proxy-Require", 0xc020037}, {"RAck", 0x1010038}, {"Reason", 0xc030039},
        {"Record-Route", 0xc07003a}, {"Refer-Sub", 0x104003b}, {"Refer-To", 0x306003c, "r"},
        {"Referred-By", 0x306003d, "b"}, {"Reject-Contact", 0xe03003e, "j"}, {"Replaces", 0x103003f},
        {"Reply-To", 0x1060040}, {"Request-Disposition", 0xe020041, "d"}, {"Require", 0xc020042},
        {"Resource-Priority", 0xc020043}, {"Response-Key", 0x30044}, {"Retry-After", 0x10045},
        {"Route", 0xc070046}, {"RSeq", 0x1080047}, {"Security-Client", 0xc030048},
        {"Security-Server", 0xc030049}, {"Security-Verify", 0xc03004a}, {"Server", 0x102004b},
        {"Service-Route", 0xc07004c}, {"Session-Expires", 0x309004d, "x"}, {"SIP-ETag", 0x104004e},
        {"SIP-If-Match", 0x104004f}, {"Subject", 0x3020050, "s"}, {"Subscription-State", 0x30051},
        {"Supported", 0xe020052, "k"}, {"Target-Dialog", 0x1030053}, {"Timestamp", 0x1020054},
        {"To", 0x3060055, "t"}, {"Unsupported", 0xc020056}, {"User-Agent", 0x20057},
        {"Via", 0x6010058, "v"}, {"Warning", 0x4010059}, {"WWW-Authenticate", 0x1005a},
        {"P-Asserted-Service", 0xc02005b}, {"P-Preferred-Service", 0xc02005c},
    };

    private static final Map<Integer, String> NAMES = new HashMap<Integer, String>();
    private static final Map<String, Integer> IDS = new HashMap<String, Integer>();
    private static int nextIndex = 0x80;

    static {
        for (Object[] row : KNOWN) {
            String name = (String) row[0];
            int id = (Integer) row[1];
            NAMES.put(id, name);
            IDS.put(name.toLowerCase(Locale.US), id);
            if (row.length > 2) {
                IDS.put((String) row[2], id);
            }
        }
    }

    private HeaderNames() {
    }

    public static synchronized String getName(int id) {
        String name = NAMES.get(id);
        return name == null ? "<UNKNOWN(" + id + ")>" : name;
    }

    /**
     * Long and compact names are matched without regard to case.
     */
    public static synchronized int getId(String name) {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        String trimmed = name.trim();
        String key = trimmed.toLowerCase(Locale.US);
        Integer id = IDS.get(key);
        if (id == null) {
            id = 0x50000 | nextIndex++;
            IDS.put(key, id);
            NAMES.put(id, trimmed);
        }
        return id;
    }

    public static boolean isCommaSeparated(int id) {
        return ((id >>> 24) & 8) != 0;
    }

    public static boolean isMultiValued(int id) {
        return ((id >>> 24) & 4) != 0;
    }
}
