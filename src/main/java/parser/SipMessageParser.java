package parser;

import app.net.HeaderParseException;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import net.oblafen.AudioRoute;
import sip.CSeq;
import sip.DelegatingHeader;
import sip.HeaderField;
import sip.HeaderNames;
import sip.HeaderValueParser;
import sip.RawMessage;
import sip.core.CrlfBody;
import sip.core.SipMessage;
import sip.core.SipMethod;
import sip.core.SipRequest;
import sip.core.SipResponse;
import sip.errors.InvalidSyntaxException;

/**
 * Reads SIP messages (RFC 3261 section 7) from a connector's input, one per call. A bare CRLF, as
 * sent for keep-alive (RFC 5626), comes back as a CrlfBody.
 */
public class SipMessageParser {

    private static final int MAX_LINE = 65535;

    /** From, To, Call-ID, CSeq and Via must be present and well formed. */
    private static final int[] MANDATORY = {50724889, 50724949, 50462731, 16842771, 100728920};

    /**
     * @param stream true on TCP/TLS, where Content-Length bounds the body; on UDP a message without
     *            it takes the rest of the datagram
     * @param out the connector's output, not written by the parser
     * @throws EOFException when the input ends before a message starts or within one
     * @throws HeaderParseException when the start line or a header is malformed
     */
    public SipMessage parse(boolean stream, InputStream in, OutputStream out) throws IOException, HeaderParseException {
        String startLine = readLine(in);
        if (startLine == null) {
            throw new EOFException("end of input");
        }
        if (startLine.length() == 0) {
            return new CrlfBody();
        }
        SipMessage msg = parseStartLine(startLine);
        String pending = null;
        while (true) {
            String line = readLine(in);
            if (line == null) {
                throw new EOFException("end of input within headers");
            }
            if (line.length() > 0 && (line.charAt(0) == ' ' || line.charAt(0) == '\t')) {
                if (pending == null) {
                    throw new HeaderParseException("Continuation line without header: [" + line + "]");
                }
                pending = pending + " " + line.trim();
                continue;
            }
            if (pending != null) {
                addHeader(msg, pending);
            }
            if (line.length() == 0) {
                break;
            }
            pending = line;
        }
        checkMandatory(msg);
        int length;
        HeaderField cl = msg.getHeader(50855953);
        if (cl != null) {
            try {
                length = Integer.parseInt(cl.get2(0).toString().trim());
            } catch (NumberFormatException e) {
                throw new HeaderParseException("Illegal Content-Length: [" + cl.get2(0) + "]");
            }
        } else {
            length = stream ? 0 : in.available();
        }
        if (length > 0) {
            // The body grows as its bytes arrive, so a declared length is not allocated ahead.
            ByteArrayOutputStream body = new ByteArrayOutputStream(Math.min(length, 8192));
            byte[] chunk = new byte[Math.min(length, 8192)];
            int off = 0;
            while (off < length) {
                int n = in.read(chunk, 0, Math.min(chunk.length, length - off));
                if (n < 0) {
                    throw new EOFException("end of input within body");
                }
                body.write(chunk, 0, n);
                off += n;
            }
            msg.setContent(body.toByteArray());
        }
        return msg;
    }

    private static SipMessage parseStartLine(String line) throws HeaderParseException {
        if (line.startsWith("SIP/")) {
            int sp1 = line.indexOf(' ');
            int sp2 = sp1 == -1 ? -1 : line.indexOf(' ', sp1 + 1);
            String code = sp2 == -1 ? line.substring(sp1 + 1) : line.substring(sp1 + 1, sp2);
            if (sp1 == -1 || !"SIP/2.0".equals(line.substring(0, sp1))) {
                throw new HeaderParseException("Illegal status line: [" + line + "]");
            }
            try {
                int status = Integer.parseInt(code.trim());
                if (status < 100 || status > 699) {
                    throw new HeaderParseException("Illegal status code: [" + line + "]");
                }
                return new SipResponse(status, sp2 == -1 ? "" : line.substring(sp2 + 1));
            } catch (NumberFormatException e) {
                throw new HeaderParseException("Illegal status code: [" + line + "]");
            }
        }
        String[] parts = line.split(" ");
        if (parts.length != 3 || !"SIP/2.0".equals(parts[2])) {
            throw new HeaderParseException("Illegal request line: [" + line + "]");
        }
        try {
            return new SipRequest(SipMethod.parseMethod(parts[0]), AudioRoute.parse(parts[1]));
        } catch (InvalidSyntaxException e) {
            throw new HeaderParseException(e.getMessage(), e);
        }
    }

    private static void addHeader(SipMessage msg, String line) throws HeaderParseException {
        int colon = line.indexOf(':');
        if (colon <= 0) {
            throw new HeaderParseException("Illegal header line: [" + line + "]");
        }
        String name = line.substring(0, colon).trim();
        if (name.length() == 0 || name.indexOf(' ') != -1) {
            throw new HeaderParseException("Illegal header name: [" + line + "]");
        }
        int id = HeaderNames.getId(name);
        HeaderValueParser values = new HeaderValueParser(id, line.substring(colon + 1));
        while (values.hasNext()) {
            msg.addStringHeader(id, values.next());
        }
    }

    /**
     * Reads the mandatory headers into their value classes, so a message whose From, To, CSeq or
     * Via cannot be read is refused here rather than failing later.
     */
    private static void checkMandatory(SipMessage msg) throws HeaderParseException {
        for (int id : MANDATORY) {
            HeaderField hf = msg.getHeader(id);
            if (hf == null || hf.isEmpty()) {
                throw new HeaderParseException("No " + HeaderNames.getName(id) + " header");
            }
            for (int i = 0; i < hf.size2(); i++) {
                Object v = hf.getParsed(i);
                boolean ok = id == 50462731 || (id == 16842771 ? v instanceof CSeq
                        : id == 100728920 ? v instanceof RawMessage : v instanceof DelegatingHeader);
                if (!ok) {
                    throw new HeaderParseException("Malformed " + HeaderNames.getName(id) + " header: [" + v + "]");
                }
            }
        }
    }

    /**
     * A line without its CR LF, or null at end of input before any byte.
     */
    private static String readLine(InputStream in) throws IOException, HeaderParseException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream(128);
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                byte[] b = buf.toByteArray();
                int len = b.length > 0 && b[b.length - 1] == '\r' ? b.length - 1 : b.length;
                return new String(b, 0, len, StandardCharsets.UTF_8);
            }
            if (buf.size() >= MAX_LINE) {
                throw new HeaderParseException("Line too long");
            }
            buf.write(c);
        }
        if (buf.size() == 0) {
            return null;
        }
        throw new EOFException("end of input within a line");
    }
}
