package net.elnerel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Represents the media description(m=) section for SessionDescription.
 */
public class MediaDescription implements Serializable {

    /**
     * The media type.
     */
    private String mediaType;

    /**
     * The RTP/UDP/IP transport port.
     */
    private int port;

    /**
     * The transport protocol.
     */
    private String protocol;

    // The formats.
    private List<String> formats;

    /**
     * The media info(optional).
     */
    private String info;

    // The number of IP ports.
    private int numPorts = -1;

    private List<Connection> connections = null;

    private List<BandwidthAttribute> bandwidths = null;

    private Encryption encryption;

    private List<SdpAttribute> attributes = null;

    public MediaDescription() {
        formats = new LinkedList<String>();
    }

    /**
     * The first line must be the m= line, because every other line type throws if no media type
     * has been seen yet.
     */
    public MediaDescription(List<String> lines) {
        formats = new LinkedList<String>();
        if (lines == null || lines.size() == 0) {
            throw new IllegalArgumentException("illegal media lines (null or blank)");
        }
        parseLines(lines);
    }

    private void parseLines(List<String> lines) {
        Iterator<String> iterator = lines.iterator();
        String str;
        while (iterator.hasNext()) {
            str = iterator.next();
            if (str.startsWith("m=")){
                int index1 = str.indexOf(" ", 2);
                if (index1 < 0) {
                    throw new IllegalArgumentException("illegal media line (\"" + str + "\")");
                }

                int index2 = str.indexOf(" ", index1+1);
                if (index2 < 0) {
                    throw new IllegalArgumentException("illegal media line (\"" + str + "\")");
                }

                int index3 = str.indexOf(" ", index2+1);
                if (index3 < 0) {
                    throw new IllegalArgumentException("illegal media line (\"" + str + "\")");
                }

                // For "m=audio 49170/2 RTP/AVP 0 8" this gives mediaType "audio", port 49170,
                // numPorts 2, protocol "RTP/AVP" and formats "0" and "8". A line with no space
                // after the protocol throws, so at least one format separator is required.
                mediaType = str.substring(2, index1);
                String tmp = str.substring(index1+1, index2);
                int slash = tmp.indexOf("/");
                if (slash > 0) {
                    // Integer.parseInt throws NumberFormatException, a subclass of
                    // IllegalArgumentException, so callers catching the latter also catch a bad
                    // port or count.
                    port = Integer.parseInt(tmp.substring(0, slash));
                    numPorts = Integer.parseInt(tmp.substring(slash + 1));
                } else {
                    port = Integer.parseInt(tmp);
                    // The value -1 marks "no port count". buildMediaLine writes "/n" only for
                    // positive counts, so an input of "/0" is not written back.
                    numPorts = -1;
                }
                protocol = str.substring(index2+1, index3);
                tmp = str.substring(index3+1);

                // Formats are appended, not replaced, so a second m= line in the same list would
                // add to the first one's formats.
                StringTokenizer tokenizer = new StringTokenizer(tmp);
                int countTokens = tokenizer.countTokens();
                for (int i = 0; i < countTokens; i++) {
                    formats.add(tokenizer.nextToken());
                }
            }else if (str.startsWith("i=")) {
                if (mediaType == null) {
                    throw new IllegalArgumentException("illegal i= line. (no m= line)");
                }
                info = str.substring(2);
            } else if (str.startsWith("c=")) {
                if (mediaType == null) {
                    throw new IllegalArgumentException("illegal c= line. (no m= line)");
                }
                if (connections == null) {
                    connections = new LinkedList<Connection>();
                }
                connections.add(new Connection(str));
            } else if (str.startsWith("b=")) {
                if (mediaType == null) {
                    throw new IllegalArgumentException("illegal b= line. (no m= line)");
                }
                if (bandwidths == null) {
                    bandwidths = new LinkedList<BandwidthAttribute>();
                }
                bandwidths.add(new BandwidthAttribute(str));
            } else if (str.startsWith("k=")) {
                if (mediaType == null) {
                    throw new IllegalArgumentException("illegal k= line. (no m= line)");
                }
                // A later k= line replaces an earlier one, and i= lines behave the same way.
                encryption = new Encryption(str);
            } else if (str.startsWith("a=")) {
                if (mediaType == null) {
                    throw new IllegalArgumentException("illegal a= line. (no m= line)");
                }
                if (attributes == null) {
                    attributes = new LinkedList<SdpAttribute>();
                }
                // The line is parsed once generically to learn its name, then parsed again as the
                // specialised type for rtpmap, fmtp and crypto. This lets later lookups downcast
                // by name.
                SdpAttribute a = new SdpAttribute(str);
                if ("rtpmap".equals(a.getName())) {
                    a = new RtpMapAttribute(str);
                } else if ("fmtp".equals(a.getName())) {
                    a = new FmtpAttribute(str);
                } else if ("crypto".equals(a.getName())) {
                    a = new CryptoAttribute(str);
                }
                attributes.add(a);
            } else {
                // Any line with an unknown prefix, including an empty one, rejects the whole
                // block.
                throw new IllegalArgumentException("illegal media block (\"" + str + "\")");
            }
        }
    }

    /**
     * Adds an attribute to the media description.
     *
     * @param attribute The attribute to add.
     */
    public void addAttribute(SdpAttribute attribute) {
        if (attributes == null) {
            attributes = new LinkedList<SdpAttribute>();
        }
        attributes.add(attribute);
    }

    /**
     * Adds a format to the media description.
     *
     * @param format The format to add, must be unique.
     */
    public void addFormat(String format) {
        if (format == null) {
            throw new IllegalArgumentException("format is null");
        }
        if (hasFormat(format)) {
            throw new IllegalArgumentException("format [" + format + "] already exists");
        }
        formats.add(format);
    }

    /**
     * Determines if the description has a particular format.
     *
     * @param format
     *            The format to determine.
     *
     * @return <code>true</code> if it has the format,
     *         <code>false</code> otherwise.
     */
    public boolean hasFormat(String format) {
        return formats.contains(format);
    }

    /**
     * Returns the number of attributes.
     *
     * @return The number of attributes in the description.
     */
    public int getAttributeCount() {
        if (attributes == null) {
            return 0;
        }
        return attributes.size();
    }

    /**
     * Returns the number of formats.
     *
     * @return The number of formats in the description.
     */
    public int getFormatCount() {
        return formats.size();
    }

    /**
     * Compares an object with this one for equality.
     *
     * @param other The object to compare with this one.
     *
     * @return <code>true</code> if the two objects are deemed to be equal,
     * <code>false</code> otherwise.  Two media descriptions are equal
     * if the results of their <code>toSdpString()</code> methods are equal.
     */
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (other == null || !(other instanceof MediaDescription)) {
            return false;
        }
        MediaDescription othMD = (MediaDescription) other;
        return toSdpString().equals(othMD.toSdpString());
    }

    /**
     * Gets an attribute by index.
     *
     * @param index
     *            The index to retrieve.
     *
     * @return The attribute.
     *
     * @exception IndexOutOfBoundsException
     *                If there are no attributes or the attribute does not
     *                exist at that index.
     */
    public SdpAttribute getAttribute(int index) {
        if (attributes == null) {
            throw new IndexOutOfBoundsException("SDP has no session attribute list.");
        }
        return attributes.get(index);
    }

    /**
     * Relies on every attribute named "crypto" being a CryptoAttribute, as parseLines ensures; one
     * added as a plain SdpAttribute through addAttribute would fail the cast. Returns the first
     * match, or null.
     */
    public CryptoAttribute getCryptoAttribute(int cryptoSuite) {
        if (attributes == null) {
            return null;
        }
        Iterator<SdpAttribute> iterator = attributes.iterator();
        while (iterator.hasNext()) {
            SdpAttribute attr = iterator.next();
            if ("crypto".equals(attr.getName())) {
                CryptoAttribute crypto = (CryptoAttribute) attr;
                if (crypto.getSuite() == cryptoSuite) {
                    return crypto;
                }
            }
        }
        return null;
    }

    public String getFormat(int index) {
        return formats.get(index);
    }


    /**
     * Returns the hash code for this object.
     *
     * @return The hash code.
     */
    public int hashCode() {
        // Hashes only the m= line while equals compares the full text. Objects with equal text
        // also have equal m= lines, so equal objects still hash alike.
        return buildMediaLine().hashCode();
    }

    /**
     * Throws for a format not listed on the m= line. Otherwise returns the attributes whose
     * payload id equals the format, possibly none.
     */
    public SdpAttribute[] getAttributes(String format) {
        if (!formats.contains(format)) {
            throw new IllegalArgumentException("Unknown media format (" + format + ")");
        }
        final List<SdpAttribute> tmp = new ArrayList<SdpAttribute>(3);
        if (attributes != null) {
            Iterator<SdpAttribute> iter = attributes.iterator();
            while (iter.hasNext()) {
                SdpAttribute attr = iter.next();
                if (format.equals(attr.getPayloadId())) {
                    tmp.add(attr);
                }
            }
        }
        return tmp.toArray(new SdpAttribute[0]);
    }

    /**
     * Returns the SDP string for this media description.
     *
     * @return The description.
     */
    public String toSdpString() {
        // Lines are written in the order m, i, c, b, k, a, which is an order parseLines accepts
        // back.
        StringBuffer buffer = new StringBuffer();
        buffer.append("m=");
        buffer.append(buildMediaLine());
        buffer.append("\r\n");
        if (info != null) {
            buffer.append("i=" + info + "\r\n");
        }
        if (connections != null) {
            Iterator<Connection> iter = connections.iterator();
            while (iter.hasNext()) {
                Connection con = iter.next();
                buffer.append(con.toLine());
            }
        }
        if (bandwidths != null) {
            Iterator<BandwidthAttribute> iter = bandwidths.iterator();
            while (iter.hasNext()) {
                BandwidthAttribute bandwidth = iter.next();
                buffer.append(bandwidth.toLine());
            }
        }
        if (encryption != null) {
            buffer.append("k=" + encryption.toString() + "\r\n");
        }
        if (attributes != null) {
            Iterator<SdpAttribute> iter = attributes.iterator();
            while (iter.hasNext()) {
                SdpAttribute a = iter.next();
                buffer.append(a.toLine());
            }
        }
        return buffer.toString();
    }

    /**
     * Builds the value of the SDP m= line from the data in the media description.
     *
     * @return The media line without the m= prefix.
     */
    String buildMediaLine() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(mediaType);
        buffer.append(" ");
        buffer.append(port);
        if (numPorts > 0) {
            buffer.append("/");
            buffer.append(numPorts);
        }
        buffer.append(" ");
        buffer.append(protocol);

        if (formats != null) {
            Iterator<String> iter = formats.iterator();
            while (iter.hasNext()) {
                String format = iter.next();
                buffer.append(" " + format);
            }
        }
        return buffer.toString();
    }

    public String getMediaType() {
        return mediaType;
    }

    public int getPort() {
        return port;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }
}
