/*
 * Holds every value of one SIP header, identified by an integer id, and turns raw text into typed
 * objects on demand. The value field takes one of three shapes: the empty placeholder for no
 * values, the single value itself, or a private ValueList once there are two or more. insert,
 * remove2 and setAt move between these shapes, and size2, get2 and write read them back. Raw
 * values are parsed by parseTyped the first time getParsed reads them, and the result is stored
 * back. Reads and changes of the values after construction go through synchronized methods.
 */
package sip;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import sip.errors.InvalidSyntaxException;

/**
 * A SIP header consists of a field name, a colon, and the field value. Field
 * names are case-insensitive.
 */

public final class HeaderField implements Cloneable {
    /**
     * size2 tests for the EmptyValue type rather than this instance, so a cloned placeholder still
     * counts as empty.
     */
    private static final EmptyValue EMPTY_VALUE = new EmptyValue();
    /**
     * code for header value
     */
    private int headerId;

    /**
     * Value associated with this header.
     */
    private HeaderValue value = EMPTY_VALUE;

    /**
     * Constructor.
     *
     * @param hf header object
     */
    public HeaderField(int headerId, HeaderField hf) {
        // Values are taken through getParsed, so raw values in hf are parsed and stored back in hf
        // as a side effect. The same objects, not clones, then sit in both fields.
        this(headerId);
        int sz = hf.size2();
        for (int i = 0; i < sz; i++) {
            add2(hf.getParsed(i));
        }
    }

    public HeaderField(int headerId) {
        this.headerId = headerId;
    }

    public HeaderField(int headerId, HeaderValue hv) {
        this(headerId);
        this.value = hv;
    }

    /**
     * Parse a raw value onto its typed value
     *
     * @param hc value to parse
     * @return parsed value or null if not predefined value
     */
    private synchronized HeaderValue parseTyped(RawValue hc) throws InvalidSyntaxException {
        String s = hc.getValue();
        // bits 16-23 of the header id select the kind of value
        int kind = headerId & 0xff0000;
        // Kind 0x10000 means the type depends on the whole id, so the second switch matches exact
        // ids; 65545, for example, is 0x10009, whose kind is 0x10000. Any other kind picks the
        // type by itself, and kind 0x50000 keeps the raw value as it is.
        if (kind != 0x10000) {
            switch (kind) {
                case 0x20000:
                    return new TextHeaderValue(s);
                case 0x30000:
                    return new StringHeaderValue(s);
                case 0x40000:
                    return new TokenHeaderValue(s);
                case 0x50000:
                    return hc;
                case 0x60000:
                case 0x70000:
                    return new DelegatingHeader(s);
                case 0x80000:
                    return new ContentLength(s);
                case 0x90000:
                    return new Expires(s);
                default:
                    break;
            }
        } else {
            switch (headerId) {
                case 65545:
                    return new AuthenticationInfo(s);
                case 65546:
                case 65590:
                    return new DigestCredentials(s);
                case 65589:
                case 65626:
                    return new DigestChallenge(s);
                case 65605:
                    return new RetryAfterHeader(s);
                case 16842771:
                    return new CSeq(s);
                case 16842808:
                    return new RSeq(s);
                case 67174489:
                    return new ReasonHeader(s);
                case 100728920:
                    return new RawMessage(s);
                default:
                    break;
            }
        }
        // No type matched, so getParsed keeps the RawValue.
        return null;
    }

    /**
     * With one value the index is not checked and the whole value is replaced; getParsed calls
     * this only after get2 has accepted the index.
     */
    private synchronized void setAt(int i, HeaderValue v2) {
        if (size2() == 1) {
            this.value = v2;
        } else {
            ((ValueList) value).set(i, v2);
        }
    }

    /**
     * pos runs from 0 to the current size, or is negative to append; anything above size throws.
     * With no values the new value becomes the single value. With one value a list is created: pos
     * 0 puts the new value first, any other pos puts it last. For example, with A held, insert(0,
     * B) gives [B, A], and insert(1, B) or insert(-1, B) gives [A, B].
     */
    public synchronized void insert(int pos, HeaderValue v2) {
        int sz = size2();
        if (pos > sz) {
            throw new IndexOutOfBoundsException("Illegal index");
        }
        if (sz == 0) {
            this.value = v2;
        } else if (sz == 1) {
            ValueList newValues = new ValueList();
            if (pos != 0) {
                newValues.add(this.value);
                newValues.add(v2);
            } else {
                newValues.add(v2);
                newValues.add(this.value);
            }
            value = newValues;
        } else {
            if (pos >= 0) {
                ((ValueList) value).add(pos, v2);
            } else {
                ((ValueList) value).add(v2);
            }
        }
    }

    /**
     * Appends by passing -1, which insert treats as after the last value.
     */
    public void add2(HeaderValue hv) {
        insert(-1, hv);
    }

    /**
     * Maps the three shapes to 0, 1 and the list length. A list always holds at least two entries,
     * because it is created at two and remove2 unwraps it when it drops to one.
     */
    public synchronized int size2() {
        if (value instanceof EmptyValue) {
            return 0;
        }
        if (value instanceof ValueList) {
            ValueList l = (ValueList) value;
            return l.size();
        }
        return 1;
    }

    /**
     * Clone this object.
     *
     * @return a clone of this header object.
     */
    @Override
    public synchronized Object clone() {
        HeaderField f = null;
        try {
            f = (HeaderField) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
        // The shallow copy still points at the same value object, so it gets a clone. A ValueList
        // clone also clones each element, giving a fully separate copy.
        synchronized (f) {
            f.value = (HeaderValue) value.clone();
        }
        return f;
    }

    /**
     * Get the i'th element from this header.
     *
     * @param i no of element to get
     * @return i'th object value
     */
    public synchronized HeaderValue get2(int i) {
        // Negative indexes are not rejected here. With one value any i below 1 returns that value,
        // while with a list the ArrayList bounds check applies.
        int sz = size2();
        if (i >= sz) {
            throw new IndexOutOfBoundsException("Illegal index");
        }
        if (sz == 1) {
            return value;
        }
        ValueList l = (ValueList) value;
        return l.get(i);
    }

    public Integer getHeaderId() {
        return headerId;
    }

    /**
     * Get the i'th element from this header, parsed if possible.
     *
     * @param i no of element to get
     * @return i'th object value
     */
    public synchronized HeaderValue getParsed(int i) {
        // A RawValue is parsed once and written back with setAt, so later calls return the typed
        // object directly. If parseTyped knows no type, the RawValue is written back unchanged and
        // tried again on the next call.
        HeaderValue fromget = get2(i);
        if (fromget instanceof RawValue) {
            try {
                HeaderValue typed = parseTyped((RawValue) fromget);
                if (typed != null) {
                    fromget = typed;
                }
            } catch (InvalidSyntaxException e) {
                // Text that fails to parse is kept as plain text instead of making the read fail.
                fromget = new TextHeaderValue(((RawValue) fromget).getValue());
            }
            setAt(i, fromget);
        }
        return fromget;

    }

    public synchronized boolean isEmpty() {
        return size2() == 0;
    }

    public synchronized MethodList getMethodSet() throws InvalidSyntaxException {
        MethodList result = null;
        // Only the single id checked here can become a MethodList. Each value is read as a method
        // name, and duplicate names collapse because MethodList keeps a set of codes.
        if (headerId != 201457671) {
            throw new InvalidSyntaxException("can't create MethodSet for " + HeaderNames.getName(headerId));
        }
        result = new MethodList();
        int n = size2();
        // The cases follow the three shapes of value: nothing, one value, or a ValueList.
        switch (n) {
            case 0:
                break;
            case 1:
                result.addMethod(value.toString());
                break;
            default:
                ValueList vals = (ValueList) value;
                for (HeaderValue v : vals) {
                    String methodName = v.toString();
                    result.addMethod(methodName);
                }

        }
        return result;
    }

    /**
     * OptionTagSet is a set of unique option tags
     */
    public synchronized OptionTagList getOptionTagSet() throws InvalidSyntaxException {
        OptionTagList result = null;
        // Only the four ids listed here accept an option tag set; any other id throws. Tags go
        // into a sorted set, so repeats appear once.
        switch (headerId) {
            case 201457719:
            case 201457730:
            case 235012178:
            case 201457750:
                break;
            default:
                throw new InvalidSyntaxException("can't create OptionTagSet for " + HeaderNames.getName(headerId));
        }
        result = new OptionTagList();
        int n = size2();
        switch (n) {
            case 0:
                break;
            case 1:
                result.addOption(value.toString());
                break;
            default:
                ValueList vals = (ValueList) value;
                for (HeaderValue v : vals) {
                    String optionName = v.toString();
                    result.addOption(optionName);
                }

        }
        return result;

    }

    /**
     * Removes the i'th element from this header.
     *
     * @param i no of element to remove
     * @return removed element
     */
    public synchronized HeaderValue remove2(int i) {
        // Indexes at or above the size throw before anything is removed.
        int sz = size2();
        if (i >= sz) {
            throw new IndexOutOfBoundsException("Illegal index");
        }
        HeaderValue removed = null;
        if (sz == 1) {
            removed = value;
            value = EMPTY_VALUE;
        } else {
            ValueList l = (ValueList) value;
            removed = l.remove(i);
            // Two values dropping to one unwrap the survivor so the list shape keeps at least two
            // entries; for example, [A, B] with remove2(0) leaves B itself as the value.
            if (sz == 2) {
                value = l.remove(0);
            }
        }
        // A removed raw value is parsed before it is returned, with plain text as the fallback on
        // a syntax error. Nothing is stored back, because the value has already left the field.
        if (removed != null && removed instanceof RawValue) {
            try {
                removed = parseTyped((RawValue) removed);
            } catch (InvalidSyntaxException e) {
                removed = new TextHeaderValue(((RawValue) removed).getValue());
            }
        }
        return removed;
    }

    public synchronized void reverse() {
        // Zero or one value is already in order.
        int sz = size2();
        if (sz <= 1) {
            return;
        }

        // A new list is filled from the end backwards, then replaces the old one, which is
        // cleared; [A, B, C] becomes [C, B, A].
        ValueList l = new ValueList();
        for (int i = 0; i < sz; i++) {
            l.add(((ValueList) value).get(sz - 1 - i));
        }
        ((ValueList) value).clear();
        this.value = l;
    }

    /**
     * Formats a header frame for sending.
     *
     * @param writer stream to append to
     */
    public synchronized void write(Writer writer) throws IOException {
        // A field with no values still writes a header line with an empty value after the name and
        // ": ".
        int sz = size2();
        if (sz == 0) {
            writer.write(HeaderNames.getName(headerId));
            writer.write(": ");
        } else if (sz == 1) {
            writer.write(HeaderNames.getName(headerId));
            writer.write(": ");
            writer.write(value.toString());
        } else {
            // Headers that HeaderNames does not mark as comma separated repeat the name on a line
            // of their own for each value.
            if (!HeaderNames.isCommaSeparated(headerId)) {
                for (int i = 0; i < sz; i++) {
                    writer.write(HeaderNames.getName(headerId));
                    writer.write(": ");
                    writer.write(((ValueList) value).get(i).toString());
                    writer.write("\r\n");
                }
                // Each repeated line already ends in CRLF, so the shared CRLF at the end must be
                // skipped.
                return;
            }

            writer.write(HeaderNames.getName(headerId));
            writer.write(": ");
            for (int i = 0; i < sz; i++) {
                if (i != 0) {
                    writer.write(", ");
                }
                writer.write(((ValueList) value).get(i).toString());
            }
        }
        writer.write("\r\n");
    }

    private static class ValueList extends ArrayList<HeaderValue> implements HeaderValue {
        @Override
        public Object clone() {
            // ArrayList.clone copies only references, so the copy is emptied and refilled with
            // clones of each element. Clearing the copy leaves the original's backing array
            // untouched.
            ValueList copy = (ValueList) super.clone();
            copy.clear();
            Iterator<HeaderValue> it = iterator();
            while (it.hasNext()) {
                HeaderValue v = it.next();
                copy.add((HeaderValue) v.clone());
            }
            return copy;
        }
    }

    /**
     * Placeholder value of a header without values.
     */
    private static class EmptyValue extends Header2 {

    }
}
