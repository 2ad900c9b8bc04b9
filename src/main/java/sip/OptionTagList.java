/*
 * Keeps a sorted set of unique option tag strings, in case-sensitive string order, and prints them
 * comma separated. iterator, and so toString, walks a copy of the set, so options can be added
 * during iteration without disturbing it. clone copies the set so the two lists change
 * independently.
 */
package sip;

import java.util.Iterator;
import java.util.TreeSet;

public class OptionTagList extends Header2 implements Iterable<String> {
    private TreeSet<String> values = new TreeSet<String>();

    public synchronized void addOption(String option) {
        values.add(option);
    }

    public synchronized boolean containsOption(String opt) {
        return values.contains(opt);
    }

    @Override
    public Object clone() {
        OptionTagList a = (OptionTagList) super.clone();
        synchronized (this) {
            // the shallow clone shares the set, so give the copy its own one
            a.values = new TreeSet<String>(values);
        }
        return a;
    }

    /**
     * Wraps the comma separated form; tags b and a become the text "a,b".
     */
    public TextHeaderValue toHeader() {
        return new TextHeaderValue(toString());
    }

    @Override
    public synchronized Iterator<String> iterator() {
        // iterate over a temporary copy
        return new TreeSet<String>(values).iterator();
    }

    public synchronized int size() {
        return values.size();
    }

    @Override
    public synchronized String toString() {
        StringBuffer sb = new StringBuffer();
        boolean first = true;
        for (String option : this) {
            if (!first) {
                sb.append(",");
            }
            sb.append(option);
            first = false;
        }
        return sb.toString();
    }
}
