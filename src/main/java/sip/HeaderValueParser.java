package sip;

import app.net.HeaderParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits the text of one header line into its values. Only headers that may hold several values
 * are split, at commas outside quoted strings and angle brackets.
 */
public class HeaderValueParser {

    private final List<String> values = new ArrayList<String>();
    private int pos = 0;

    public HeaderValueParser(int id, String value) throws HeaderParseException {
        if (!HeaderNames.isMultiValued(id)) {
            checkBalanced(value);
            values.add(value.trim());
            return;
        }
        boolean quoted = false;
        int angle = 0;
        int start = 0;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (quoted) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    quoted = false;
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == '<') {
                angle++;
            } else if (c == '>') {
                angle--;
            } else if (c == ',' && angle == 0) {
                add(value.substring(start, i));
                start = i + 1;
            }
        }
        if (quoted || angle != 0) {
            throw new HeaderParseException("Unbalanced quote or angle bracket: [" + value + "]");
        }
        add(value.substring(start));
    }

    private void add(String part) throws HeaderParseException {
        String v = part.trim();
        if (v.length() == 0) {
            throw new HeaderParseException("Empty value in list");
        }
        values.add(v);
    }

    private static void checkBalanced(String value) throws HeaderParseException {
        boolean quoted = false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (quoted && c == '\\') {
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            }
        }
        if (quoted) {
            throw new HeaderParseException("Unterminated quoted string: [" + value + "]");
        }
    }

    public int count() {
        return values.size();
    }

    public boolean hasNext() {
        return pos < values.size();
    }

    public String next() {
        return values.get(pos++);
    }
}
