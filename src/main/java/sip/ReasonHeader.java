package sip;

import sip.errors.InvalidSyntaxException;

/**
 * Warning value: warn-code, warn-agent and quoted warn-text, e.g. 399 host "text".
 */
public class ReasonHeader extends Header2 {

    private int code;
    private String agent;
    private String text;

    public ReasonHeader(int code, String agent, String text) {
        this.code = code;
        this.agent = agent;
        this.text = text;
    }

    public ReasonHeader(String str) throws InvalidSyntaxException {
        String s = str.trim();
        int sp1 = s.indexOf(' ');
        int sp2 = sp1 == -1 ? -1 : s.indexOf(' ', sp1 + 1);
        if (sp2 == -1) {
            throw new InvalidSyntaxException("Illegal Warning: " + str);
        }
        try {
            code = Integer.parseInt(s.substring(0, sp1));
        } catch (NumberFormatException e) {
            throw new InvalidSyntaxException("Illegal warn-code: " + str);
        }
        agent = s.substring(sp1 + 1, sp2);
        text = sip.util.HeaderStrings.unquote(s.substring(sp2 + 1).trim());
    }

    @Override
    public String toString() {
        return code + " " + agent + " \"" + (text == null ? "" : text.replace("\"", "\\\"")) + "\"";
    }
}
