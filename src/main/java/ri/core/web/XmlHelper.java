/*
 * Turns lists, maps and other collections into nested XML text. Each of the three public builders
 * sends every element through the same chain of type checks. Lists become <list> with <entry>
 * children, maps become <map> with a <key> and <val> pair per key, and other collections become
 * <collection> with <val> children. Nested lists, maps and collections recurse into the matching
 * builder, CanXml values supply their own markup, and anything else is escaped toString text. A
 * null container yields an empty wrapper element.
 */
package ri.core.web;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class XmlHelper {
    private XmlHelper() {}

    /** Escapes the characters that XML text may not hold as they are: '&', '<' and '>'. */
    public static String escape(String s) {
        // Replacing '&' first keeps the ampersands of the entities added next from being escaped
        // again, so "a<b" becomes "a&lt;b", not "a&amp;lt;b".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
    
    public static String list(List list) {
        StringBuffer sb = new StringBuffer();
        sb.append("<list>");
        if (list != null) {
            Iterator iter = list.iterator();
            Object val;
            while (iter.hasNext()) {
                val = iter.next();
                sb.append("<entry>");
                // A null element still yields an empty <entry></entry>, so element positions stay
                // countable in the output.
                if (val == null) {
                    sb.append("");
                }
                else if (val instanceof List) {
                    // Lists are caught before the Collection test below, since every List is also
                    // a Collection; with the tests swapped, lists would be written as <collection>
                    // rather than <list>.
                    sb.append(list((List)val));
                }
                else if (val instanceof Map) {
                    sb.append(map((Map)val));
                }
                else if (val instanceof Collection) {
                    sb.append(collection((Collection)val));
                }
                else if (val instanceof CanXml) {
                    // The object's own markup is appended unescaped, so it must already be
                    // well-formed XML.
                    sb.append(((CanXml)val).toXml());
                }
                else {
                    // Other values are written as their toString text, escaped.
                    sb.append(escape(val.toString()));
                }
                sb.append("</entry>");
            }
        }
        sb.append("</list>");
        return sb.toString();
    }

    public static String map(Map map) {
        StringBuffer sb = new StringBuffer();
        sb.append("<map>");
        if (map != null) {
            Object key;
            Object val;
            Iterator iter = map.keySet().iterator();
            while (iter.hasNext()) {
                key = iter.next();
                // String.valueOf turns a null key into the text "null" rather than throwing.
                sb.append("<key>").append(escape(String.valueOf(key))).append("</key>");
                val =  map.get(key);
                sb.append("<val>");
                if (val == null) {
                    sb.append("");
                }
                else if (val instanceof List) {
                    sb.append(list((List)val));
                }
                else if (val instanceof Map) {
                    sb.append(map((Map)val));
                }
                else if (val instanceof Collection) {
                    sb.append(collection((Collection)val));
                }
                else if (val instanceof CanXml) {
                    sb.append(((CanXml)val).toXml());
                }
                else {
                    sb.append(escape(val.toString()));
                }
                sb.append("</val>");
            }
        }
        sb.append("</map>");
        return sb.toString();
    }

    /**
     * The other builders reach this for Collection values that are not lists. Each element goes in
     * a <val> element and is dispatched in the same order as in list.
     */
    public static String collection(Collection col) {
        StringBuffer sb = new StringBuffer();
        sb.append("<collection>");
        if (col != null) {
            Iterator iter = col.iterator();
            Object val;
            while (iter.hasNext()) {
                val = iter.next();
                sb.append("<val>");
                if (val == null) {
                    sb.append("");
                }
                else if (val instanceof List) {
                    sb.append(list((List)val));
                }
                else if (val instanceof Map) {
                    sb.append(map((Map)val));
                }
                else if (val instanceof Collection) {
                    sb.append(collection((Collection)val));
                }
                else if (val instanceof CanXml) {
                    sb.append(((CanXml)val).toXml());
                }
                else {
                    sb.append(escape(val.toString()));
                }
                sb.append("</val>");
            }
        }
        sb.append("</collection>");
        return sb.toString();
    }

}
