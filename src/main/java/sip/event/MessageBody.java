/*
 * Wraps one MIME part as a message body and prints it inside "body=[...]".
 */
package sip.event;

import mime.MimePart;

public class MessageBody {

    private MimePart content;

    public MessageBody(MimePart content) {
        this.content = content;
    }

    public MimePart getContent() {
        return content;
    }

    public String toString() {
        return "body=[" + content + "]";
    }
}
