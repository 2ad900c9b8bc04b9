/*
 * Comma separated parameter list whose text puts a comma before every parameter, including the
 * first. With parameters p and q it prints a comma, p's name-value text, a comma, then q's, and
 * AuthHeader.toString drops that leading comma. An empty list prints as an empty string.
 */
package sip;

import java.util.Iterator;

public class ParameterList extends sip.core.ParameterList {

    public ParameterList(String str) {
        super(str, ",");
    }

    @Override
    public String toString() {
        Iterator<String> it = namesIterator();
        if (!it.hasNext()) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        while (it.hasNext()) {
            sb.append(",");
            String name = it.next();
            String v = get(name);
            String nv = formatNameValue(name, v);
            sb.append(nv);
        }

        return sb.toString();
    }
}
