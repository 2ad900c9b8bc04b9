/*
 * Collects the text of a SAX-parsed XML document into a flat map keyed by element name.
 * startElement pushes an entry per open element, and characters adds text to the map under the
 * innermost element's name. endElement then pops that entry and normalizes the value. A name seen
 * once maps to a String, while a name repeated anywhere becomes a List<String> with one entry per
 * occurrence, because nesting depth is not part of the key. Empty or whitespace-only values become
 * the empty string, and getResultMap returns the map after parsing.
 */
package app.oss;

import app.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/** Xmlのハンドラ。 (Default real handler implementation.
 * <pre>
 * ・Handling XML Elements in a SAX Specification.
 * ・Using SAX Parser.
 * ・Using Handler class, Handle Elements/characters of a target XML.
 * ・Return Map type value to Caller.
 *
 * </pre> */
public class OssXmlHandler extends DefaultHandler  {
        /**
         * When true, every callback is logged verbosely; subclasses can set it.
         */
        protected boolean debug = false;
        /**
         * Values are String or List<String>. The map is never reset, so one instance serves one
         * parse.
         */
        private Map<String, Object> values = new HashMap<String, Object>();
        private Stack<Element2> elementStack = new Stack<Element2>();
        /**
         * Tracks one open element. count is the number of characters callbacks received while it
         * was innermost; zero marks a new occurrence, anything else a continuation of text split
         * across callbacks.
         */
        protected class Element2 {
            private String name;
            private int count;
            public Element2(String name) {
                this.name = name;
                this.count = 0;
            }
            public void increment() {
                this.count++;
            }
            public String getName() {
                return name;
            }
            public int getCount() {
                return count;
            }
        }
        protected Stack<Element2> getElementStack() {
            return elementStack;
        }
        /**
         * Keys use the qualified name; subclasses can override this to key by something else.
         */
        protected  String getElementName(String localName, String qName) {
            return qName;
        }
        /**
         *
         * Get the cached XML data.
         * @return
         */
        protected Map<String, Object> getValues() {
            return this.values;
        }

        @Override
            public void characters(char[] value, int start, int len)  {
                String oneValue = new String(value, start, len);
                // Text is attributed to the innermost open element; text arriving with no open
                // element makes peek throw EmptyStackException.
                Element2 element2 = getElementStack().peek();
                String e = element2.getName();
                if (debug) {Logger.verbose("DefaultOssXmlHandler", "characters. element=[" + e + "],value=[" + oneValue + "]" );}
                Map<String, Object> map = getValues();
                if (map.containsKey(e)) {
                    Object obj = map.get(e);
                    if (obj instanceof String) {
                       // The first text of a repeated element turns the single String into a list,
                       // so <a>x</a><a>y</a> gives a="x" and then a=[x, y].
                       if (0==element2.getCount()) {
                           List<String> list = new ArrayList<>();
                           list.add((String) obj);
                           list.add(oneValue);
                           map.put(e, list);
                       } else {
                           // 同一要素内で文字列が分割された場合は連結する
                           String v = (String) obj;
                           v += oneValue;
                           map.put(e, v);
                       }
                    } else {
                        // {a=[v1,v2,...]}
                       List<String> list = (List<String>) map.get(e);
                       // A fresh occurrence appends a new entry; otherwise the text continues the
                       // last one.
                       if (0 == element2.getCount()) {
                           list.add(oneValue);
                       } else {
                           // 同一要素内で文字列が分割された場合は末尾に連結する
                           int lastIndex = list.size()-1;
                           String lastValue = list.get(lastIndex);
                           list.set(lastIndex, lastValue + oneValue);
                       }
                    }
                } else {
                    // {e=v}
                    map.put(e, oneValue);
                }
                // Marks that this occurrence already has text, so the next chunk is concatenated
                // rather than treated as a new value.
                element2.increment();
            }

            /**
             * Get the managed results.
             * @return Map
             */
            public Map<String, Object> getResultMap(){
                return values;
            }

            @Override
            public void endDocument() {
                if (debug) {Logger.verbose("DefaultOssXmlHandler", "end document");}
            }
            @Override
            public void endElement(String uri, String localName, String qName)  {
                String ename = getElementName(localName, qName);
                if (debug) {Logger.verbose("DefaultOssXmlHandler", "end element. elementName=[" + ename + "]");}
                // Pops the entry pushed by the matching startElement; its count says whether this
                // occurrence produced any text.
                Element2 element = getElementStack().pop();
                Map<String, Object> map = getValues();
                Object obj = map.get(ename);
                int size = element.getCount();
                // A null value means the name has no entry yet, which after an occurrence with
                // text cannot happen.
                if (obj == null) {
                    // 文字列のない要素は空文字とする
                    if (0==size) {
                        map.put(ename, "");
                    }
                } else {
                    // An occurrence with no text still counts: after <a>x</a><a/>, a becomes [x,
                    // ""], and a third empty one appends another "".
                    if (0==size) {
                        if (obj instanceof String) {
                            List<String> list = new ArrayList<>();
                            list.add((String)obj);
                            list.add("");   // add last item
                            map.put(ename, list);
                            // Re-reads the new list so the whitespace check below works on it.
                            obj = map.get(ename);
                        } else {
                            @SuppressWarnings("unchecked")
                            List<String> list = (List<String>) obj;
                            list.add(""); // add last item
                        }
                    }
                    if (obj instanceof String) {
                        // 空白のみの値は空文字とする
                        String v = (String) obj;
                        // Whitespace-only text, such as the indentation between child tags,
                        // becomes an empty string, so a container element like <root> usually ends
                        // as "".
                        if (v.trim().length() == 0) {
                            map.put(ename, "");
                        }
                    } else {
                        // 末尾の値が空白のみなら空文字とする
                        @SuppressWarnings("unchecked")
                        List<String> list = (List<String>) obj;
                        // Only the latest occurrence is normalized; earlier entries were
                        // normalized when they closed.
                        int lastIndex = list.size() - 1;
                        String lastValue = list.get(lastIndex);
                        if (lastValue.trim().length() == 0) {
                            list.set(lastIndex, "");
                        }
                    }
                }
            }
            @Override
            public void startDocument() {
                if (debug) {Logger.verbose("DefaultOssXmlHandler", "start document");}
            }
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attr){
                String ename = getElementName(localName, qName);
                if (debug) {Logger.verbose("DefaultOssXmlHandler", "start element. elementName=[" + ename + "]");}
                // Every element opens with a count of zero, which lets characters tell a new
                // occurrence from split text.
                getElementStack().push(new Element2(ename));
            }

}
