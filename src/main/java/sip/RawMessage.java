package sip;

import app.net.HeaderParseException;
import app.net.TransportType;
import sip.errors.InvalidSyntaxException;

/**
 * A Via value: "SIP/2.0/UDP host:port;branch=z9hG4bK...".
 */
public class RawMessage extends ParameterizedHeader {

    private String protocol;
    private int transportType;
    private String host;
    private int port;

    /**
     * @param port -1 leaves the port out
     */
    public RawMessage(String protocol, int transportType, String host, int port) {
        this.protocol = protocol;
        this.transportType = transportType;
        this.host = host;
        this.port = port;
    }

    public RawMessage(String str) throws InvalidSyntaxException {
        String s = str.trim();
        int semi = s.indexOf(';');
        String sentBy = semi == -1 ? s : s.substring(0, semi);
        if (semi != -1) {
            parseParameters(s.substring(semi + 1), ";");
        }
        // sent-protocol is "name/version/transport", LWS allowed around the slashes
        int slash1 = sentBy.indexOf('/');
        int slash2 = slash1 == -1 ? -1 : sentBy.indexOf('/', slash1 + 1);
        if (slash2 == -1) {
            throw new InvalidSyntaxException("Illegal Via: " + str);
        }
        protocol = sentBy.substring(0, slash2).replace(" ", "");
        String rest = sentBy.substring(slash2 + 1).trim();
        int sp = 0;
        while (sp < rest.length() && !Character.isWhitespace(rest.charAt(sp))) {
            sp++;
        }
        try {
            transportType = TransportType.parse(rest.substring(0, sp));
        } catch (HeaderParseException e) {
            throw new InvalidSyntaxException(e.getMessage());
        }
        String hostPort = rest.substring(sp).trim();
        if (hostPort.length() == 0) {
            throw new InvalidSyntaxException("No sent-by in Via: " + str);
        }
        int colon = hostPort.lastIndexOf(':');
        if (colon > hostPort.lastIndexOf(']')) {
            host = hostPort.substring(0, colon).trim();
            try {
                port = Integer.parseInt(hostPort.substring(colon + 1).trim());
            } catch (NumberFormatException e) {
                throw new InvalidSyntaxException("Illegal port in Via: " + str);
            }
        } else {
            host = hostPort;
            port = -1;
        }
    }

    public synchronized String getHost() {
        return host;
    }

    public synchronized void setHost(String host) {
        this.host = host;
    }

    /**
     * -1 when the Via carries no port.
     */
    public synchronized int getPort() {
        return port;
    }

    public synchronized void setPort(int port) {
        this.port = port;
    }

    /**
     * TransportType code: 0 TCP, 1 UDP, 2 TLS, 3 SCTP.
     */
    public synchronized int getTransportType() {
        return transportType;
    }

    public synchronized void setTransportType(int transportType) {
        this.transportType = transportType;
    }

    public String getBranchParameter() {
        return getParameter("branch");
    }

    public void setBranch(String branch) {
        setParameter("branch", branch);
    }

    public String getReceived() {
        return getParameter("received");
    }

    @Override
    public synchronized String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(protocol).append('/').append(TransportType.toName(transportType)).append(' ').append(host);
        if (port > 0) {
            sb.append(':').append(port);
        }
        return sb.append(super.toString()).toString();
    }
}
