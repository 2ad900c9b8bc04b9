/*
 * Turns SDP text into a SessionDescription by reading it line by line in the fixed order of
 * session fields: v=, o= and s=, then optional i=, u=, e=, p=, c= and b= lines, time blocks, z=,
 * k= and session a= lines, and finally m= media blocks. Structured lines are handed to value
 * classes whose constructors check prefix and syntax and throw IllegalArgumentException on bad
 * input. The String and byte-array overloads only wrap their input and delegate to the Reader
 * version.
 */
package net.elnerel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class SdpParser {

    /**
     * Parses the input and produces a SessionDescription.
     * @param reader the Reader to use as input.
     * @return the parsed SessionDescription
     */
    public static SessionDescription parse(Reader reader) throws IOException {
        SessionDescription session = new SessionDescription();
        String str;
        // set bad initial version
        session.setVersion(-1);
        BufferedReader buffer = new BufferedReader(reader);
        try {
            // find the first line starting with v=
            do {
                // Lines before the first v= are skipped; running out of input before one appears
                // means no SDP is present.
                str = buffer.readLine();
                if (str == null) {
                    throw new IllegalArgumentException("SDP message not found.");
                }
            } while (!str.startsWith("v="));
            session.setVersion(Integer.parseInt(str.substring(2).trim()));
            str = buffer.readLine();
            // The line right after v= must be the origin; Origin throws if it lacks the o= prefix
            // or has fewer than six space-separated fields.
            session.setOrigin(new Origin(str));
            String tmp = buffer.readLine();
            // The third line is taken as the session name by dropping its first two characters,
            // whatever they are.
            session.setSessionName(tmp.substring(2).trim());
            // prime the reading of lines
            str = buffer.readLine();
            if (str.startsWith("i=")) {
                session.setSessionInfo(str.substring(2).trim());
                str = buffer.readLine();
            }
            if (str.startsWith("u=")) {
                session.setUri(str.substring(2).trim());
                str = buffer.readLine();
            }
            if (str.startsWith("e=")) {
                do {
                    session.addEmailAddress(str.substring(2).trim());
                    str = buffer.readLine();
                } while (str.startsWith("e="));
            }

            if (str.startsWith("p=")) {
                do {
                    session.addPhoneNumber(str.substring(2).trim());
                    str = buffer.readLine();
                } while (str.startsWith("p="));
            }
            if (str.startsWith("c=")) {
                Connection connection = new Connection(str);
                session.setConnection(connection);
                str = buffer.readLine();
            }
            // multiple bandwidths
            if (str.startsWith("b=")) {
                do {
                    session.addBandwidth(new BandwidthAttribute(str));
                    str = buffer.readLine();
                } while (str.startsWith("b="));
            }
            // process timings and repeat times
            List<String> list = new ArrayList<String>(1);
            // Groups each t= line with the r= lines after it: for t=1 2, r=x, t=3 4, m=audio, the
            // pass adds t=1 2 and r=x, the next t= flushes them as one TimeDescription, then t=3 4
            // is collected until m= ends the loop.
            do {
                list.add(str);
                str = buffer.readLine();
                // End of input becomes an empty string so the startsWith checks stay valid and act
                // as a blank line.
                if (str == null) {
                    str = "";
                }
                if (str.startsWith("r=")) {
                    continue;
                }
                if (!str.startsWith("t=")) {
                    // new section?
                    break;
                }
                session.addTimeDescription(new TimeDescription(list));
                list.clear();
            } while (true);

            // Flushes the last group, which the loop leaves unsaved when a non-time line breaks
            // it.
            session.addTimeDescription(new TimeDescription(list));
            list.clear();
            if (str.startsWith("z=")) {
                // time zone adjustment
                session.setTimeZone(new TimeZoneAdjustment(str));
                str = buffer.readLine();
                if (str == null) {
                    str = "";
                }
            }
            if (str.startsWith("k=")) {
                // encryption key
                session.setEncryption(new Encryption(str));
                str = buffer.readLine();
                if (str == null) {
                    str = "";
                }
            }
            if (str.startsWith("a=")) {
                do {
                    // Session attributes stay plain SdpAttribute; only media blocks choose the
                    // rtpmap, fmtp and crypto subclasses.
                    session.addAttribute(new SdpAttribute(str));
                    str = buffer.readLine();
                    if (str == null) {
                        str = "";
                    }
                } while (str.startsWith("a="));
            }
            // Each pass collects one media block, starting with the m= line left in str by the
            // previous pass.
            while (true) {
                list.clear();
                while (true) {
                    if (str.length() > 0) {
                        list.add(str);
                    }
                    str = buffer.readLine();
                    if (str == null) {
                        str = "";
                    }
                    // A blank line or end of input closes the final block and returns; an invalid
                    // final block still throws.
                    if (str.length() == 0) {
                        session.addMediaDescription(new MediaDescription(list));
                        list.clear();
                        return session;
                    }
                    else if (str.startsWith("m=")) {
                        // A block closed by a following m= line is dropped when invalid, and the
                        // break carries that m= line into the next block.
                        try {
                            session.addMediaDescription(new MediaDescription(list));
                        }
                        catch (IllegalArgumentException ex) {
                            // a malformed media block is skipped
                        }
                        break;
                    }
                }
            }
        }
        finally {
            // Closing the BufferedReader also closes the caller's reader, even when parsing
            // throws.
            buffer.close();
        }
    }

    /**
     * @param str SessionDescription
     */
    public static SessionDescription parse(String str) throws IOException {
        StringReader buffer = new StringReader(str);
        try {
            return parse((Reader) buffer);
        }
        finally {
            buffer.close();
        }

    }

    /**
     * Parses the input and produces a SessionDescription.
     *
     * @param bytes
     *            the byte to use as input.
     * @return the parsed SessionDescription
     * @exception IOException
     *                I/O exception
     */
    public static SessionDescription parse(byte[] bytes) throws IOException {
        // The bytes are decoded with the platform default charset.
        return parse(new String(bytes));
    }
}
