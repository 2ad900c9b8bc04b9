package app.net;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Name/value parameters kept in insertion order. A name given as "" value is a flag parameter.
 */
public class Parameters implements Cloneable {

    private LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();

    public synchronized String get(String name) {
        return values.get(name);
    }

    public synchronized void put(String name, String value) {
        values.put(name, value);
    }

    public synchronized String remove(String name) {
        return values.remove(name);
    }

    public synchronized boolean isEmpty() {
        return values.isEmpty();
    }

    public synchronized java.util.Set<String> getNames() {
        return new java.util.LinkedHashSet<String>(values.keySet());
    }

    /**
     * Walks a copy of the names, so the caller may change the parameters while iterating.
     */
    public synchronized Iterator<String> namesIterator() {
        return new ArrayList<String>(values.keySet()).iterator();
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized Object clone() {
        try {
            Parameters p = (Parameters) super.clone();
            p.values = (LinkedHashMap<String, String>) values.clone();
            return p;
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
}
