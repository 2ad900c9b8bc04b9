package net.elnerel;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Mutable SDP session. timeDescriptions is created by the constructor and never null. All other
 * lists stay null until their first add, and the readers treat null as empty.
 */
public class SessionDescription implements Cloneable, Serializable {

    /**
     * The protocol version, zero-indexed.
     */
    private int version;

    /**
     * The session origin.
     */
    private Origin origin;

    /**
     * The session name.
     */
    private String sessionName;

    /**
     * The session description.
     */
    private String sessionInfo;

    /**
     * The session URI.
     */
    private String uri;

    /**
     * The email addresses.
     */
    private List<String> emailAddresses;

    /**
     * The phone numbers.
     */
    private List<String> phoneNumbers;

    /**
     * The network connection.
     */
    private Connection connection;

    private List<BandwidthAttribute> bandwidths;

    private List<TimeDescription> timeDescriptions;

    private TimeZoneAdjustment timeZone;

    private Encryption encryption;

    /**
     * The session attributes.
     */
    private List<SdpAttribute> attributes;

    private List<MediaDescription> mediaDescriptions;

    /**
     * Constructs an empty session description.
     */
    public SessionDescription() {
        timeDescriptions = new LinkedList<TimeDescription>();
        version = 0;
    }

    /**
     * Sets the protocol version.
     *
     * @param version The version, starting at 0.
     */
    public void setVersion(int version) {
        // No range check is done; SdpParser sets -1 before the v= line has been read.
        this.version = version;
    }

    /**
     * Adds an attribute to the attribute list.
     *
     * @param attribute
     *            The attribute.
     */
    public void addAttribute(SdpAttribute attribute) {
        if (attributes == null) {
            attributes = new LinkedList<SdpAttribute>();
        }
        attributes.add(attribute);
    }

    /**
     * Adds a bandwidth attribute to the session properties.
     *
     * @param bandwidth
     *            The bandwidth attribute.
     */
    public void addBandwidth(BandwidthAttribute bandwidth) {
        if (bandwidths == null) {
            bandwidths = new LinkedList<BandwidthAttribute>();
        }
        bandwidths.add(bandwidth);
    }

    /**
     * Adds an email address to the session.
     *
     * @param value
     *            The email address.
     */
    public void addEmailAddress(String value) {
        if (emailAddresses == null) {
            emailAddresses = new LinkedList<String>();
        }
        emailAddresses.add(value);
    }

    /**
     * Clones the session description by re-parsing its SDP text.
     *
     * @return The cloned object.
     */
    public Object clone() {
        try {
            // The deep copy is made by writing the SDP text and parsing it back. Anything the
            // parser reads differently changes in the copy: for example, session a= lines come
            // back as plain SdpAttribute, and a malformed non-final media block is dropped. Parse
            // failures become IllegalStateException carrying only the message.
            return SdpParser.parse(toString());
        } catch (Exception ex) {
            throw new IllegalStateException(ex.getMessage());
        }
    }

    /**
     * Adds a media description to the list of media descriptions
     * in the SDP.
     *
     * @param description
     *            The description to add.
     */
    public void addMediaDescription(MediaDescription description) {
        if (mediaDescriptions == null) {
            this.mediaDescriptions = new LinkedList<MediaDescription>();
        }
        this.mediaDescriptions.add(description);
    }

    /**
     * Adds a phone number to the list of phone numbers in
     * the SDP.
     *
     * @param value The phone number.
     */
    public void addPhoneNumber(String value) {
        if (phoneNumbers == null) {
            phoneNumbers = new LinkedList<String>();
        }
        phoneNumbers.add(value);
    }

    /**
     * Adds a time description to the list of time descriptions in
     * the SDP.
     *
     * @param description
     *            The description to add.
     */
    public void addTimeDescription(TimeDescription description) {
        timeDescriptions.add(description);
    }

    /**
     * Returns the number of attributes in the SDP session.
     *
     * @return The number of attributes.
     */
    public int getAttributeCount() {
        if (attributes == null){
            return 0;
        }
        return (attributes.size());
    }

    /**
     * Returns the number of media descriptions in the SDP
     * session.
     *
     * @return The number of media descriptions.
     */
    public int getMediaDescriptionCount() {
        if (mediaDescriptions == null) {
            return 0;
        }
        return (mediaDescriptions.size());
    }

    /**
     * Return session attribute
     * @param index attribute position
     */
    public SdpAttribute getAttribute(int index){
        // Throws IndexOutOfBoundsException both when there are no attributes and for a bad index,
        // like getMediaDescription.
        if ( attributes == null ) {
            throw new IndexOutOfBoundsException("SDP has no session attribute list.");
        }
        return attributes.get(index);
    }

    /**
     * Converts to a byte array.
     *
     * @return The byte array.
     */
    public byte[] toBytes() {
        // Encodes with the platform default charset.
        return toString().getBytes();
    }

    /**
     * Returns the SDP connection data.
     *
     * @return The connection data.
     */
    public Connection getConnection() {
        return connection;
    }

    /**
     * Returns the SDP media description at the specific index.
     *
     * @param index The index of the media description.
     *
     * @return The description at that index.
     *
     * @exception IndexOutOfBoundsException
     *                if the media description does not exist.
     */
    public MediaDescription getMediaDescription(int index) {
        if (mediaDescriptions == null) {
            throw new IndexOutOfBoundsException("SDP has no session media list.");
        }
        return mediaDescriptions.get(index);
    }

    /**
     * Returns the SDP session origin.
     *
     * @return The session origin.
     */
    public Origin getOrigin() {
        return origin;
    }

    /**
     * Sets the SDP connection.
     *
     * @param connection
     *            The connection data.
     */
    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    /**
     * Sets the encryption key with a method and specific key
     * data if necessary.
     *
     * @param cryptoKey
     *            The encryption key.
     */
    public void setEncryption(Encryption cryptoKey) {
        this.encryption = cryptoKey;
    }

    /**
     * Sets the description of the session.
     *
     * @param description
     *            The session description.
     */
    public void setSessionInfo(String description) {
        this.sessionInfo = description;
    }

    /**
     * Sets the session origin.
     *
     * @param origin
     *            The session origin.
     *
     * @exception IllegalArgumentException
     *                If the origin is null.
     */
    public void setOrigin(Origin origin) {
        // Rejecting null here keeps toString from failing on origin.toLine.
        if (origin == null) {
            throw new IllegalArgumentException("Origin information can't be null.");
        }
        this.origin = origin;
    }

    /**
     * Sets the SDP session name.
     *
     * @param name
     *            The session name.
     *
     * @exception IllegalArgumentException
     *                If the name is null.
     */
    public void setSessionName(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Session name can't be null.");
        }
        this.sessionName = name;
    }

    /**
     * Returns the SDP string version of this description.
     *
     * @return The SDP string.
     */
    public String toString() {
        // The origin must be set before this is called, and a null session name is written as
        // "s=null". Lines follow the order SdpParser reads them in, which clone depends on.
        StringBuffer buffer = new StringBuffer();
        buffer.append("v=" + version + "\r\n");
        buffer.append(origin.toLine());
        buffer.append("s=" + sessionName + "\r\n");
        if (sessionInfo != null) {
            buffer.append("i=" + sessionInfo + "\r\n");
        }
        if (uri != null) {
            buffer.append("u=" + uri + "\r\n");
        }
        if (emailAddresses != null) {
            Iterator<String> iter = emailAddresses.iterator();
            while (iter.hasNext()) {
                String str = iter.next();
                buffer.append("e=" + str + "\r\n");
            }
        }
        if (phoneNumbers != null) {
            Iterator<String> iter = phoneNumbers.iterator();
            while (iter.hasNext()) {
                String str = iter.next();
                buffer.append("p=" + str + "\r\n");
            }
        }
        if (connection != null) {
            buffer.append(connection.toLine());
        }
        if (bandwidths != null) {
            Iterator<BandwidthAttribute> iter = bandwidths.iterator();
            while (iter.hasNext()) {
                BandwidthAttribute bandwidth = iter.next();
                buffer.append(bandwidth.toLine());
            }
        }
        Iterator<TimeDescription> iter = timeDescriptions.iterator();
        while (iter.hasNext()) {
            TimeDescription timeDescric = iter.next();
            buffer.append(timeDescric.toLine());
        }
        if (timeZone != null){
            buffer.append(timeZone.toLine());
        }
        if (encryption != null) {
            buffer.append(encryption.toLine());
        }
        if (attributes != null) {
            Iterator<SdpAttribute> attrIter = attributes.iterator();
            while (attrIter.hasNext()) {
                SdpAttribute attr = attrIter.next();
                buffer.append(attr.toLine());
            }
        }
        if (mediaDescriptions != null) {
            Iterator<MediaDescription> iterator = mediaDescriptions.iterator();
            while (iterator.hasNext()) {
                MediaDescription mD = iterator.next();
                buffer.append(mD.toSdpString());
            }
        }
        return (buffer.toString());
    }

    /**
     * Replaces all existing time descriptions with this single one.
     */
    public void setTiming(long startTime, long endTime) {
        timeDescriptions.clear();
        timeDescriptions.add(new TimeDescription(startTime, endTime));
    }


    public void setTimeZone(TimeZoneAdjustment timeZone) {
        this.timeZone = timeZone;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

}
