/*
 * Keeps a set of SIP method codes and prints them as comma separated method names. Names become
 * codes through SipMethod.parseMethod and are stored in a TreeSet, so duplicates collapse.
 * toString lists the names in ascending code order, not the order they were added. Methods that
 * read or change the set are synchronized on this list, and clone gives the copy its own set.
 */
package sip;

import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;
import sip.core.SipMethod;
import sip.errors.InvalidSyntaxException;
import auth.AuthConstants;

public class MethodList extends Header2 implements AuthConstants {
    private TreeSet<Integer> codes = new TreeSet<Integer>();

    public MethodList(String str) throws InvalidSyntaxException {
        parseMethods(str);
    }

    public MethodList(int... methods) {
        int len = methods.length;
        for (int i = 0; i < len; i++) {
            codes.add(methods[i]);
        }
    }

    public synchronized void addCode(int methodCode) {
        codes.add(methodCode);
    }

    public synchronized void addMethod(String methodName) throws InvalidSyntaxException {
        int code = SipMethod.parseMethod(methodName);
        codes.add(code);
    }

    /**
     * Locks only this list, reading the other list's set without taking its lock.
     */
    public synchronized void addAllFrom(MethodList list) {
        codes.addAll(list.codes);
    }

    /**
     * Splits on commas and trims each part, so "A, B" passes "A" and then "B" to addMethod. A name
     * that addMethod rejects throws after the earlier names have already been added.
     */
    public synchronized void parseMethods(String str) throws InvalidSyntaxException {
        StringTokenizer toks = new StringTokenizer(str, ",");
        while (toks.hasMoreTokens()) {
            addMethod(toks.nextToken().trim());
        }
    }

    @Override
    public synchronized MethodList clone() {
        MethodList mset = (MethodList) super.clone();
        synchronized (mset) {
            // the shallow clone shares the set, so give the copy its own one
            mset.codes = new TreeSet<Integer>(codes);
        }
        return mset;
    }

    public synchronized boolean containsCode(int code) {
        return codes.contains(code);
    }

    @Override
    public synchronized String toString() {
        StringBuffer sb = new StringBuffer();
        Iterator<Integer> it = codes.iterator();
        // Commas go between names with no space, and an empty set gives an empty string.
        boolean first = true;
        while (it.hasNext()) {
            if (!first) {
                sb.append(",");
            }
            int i = it.next();
            sb.append(SipMethod.methodName(i));
            first = false;
        }
        return sb.toString();
    }
}
