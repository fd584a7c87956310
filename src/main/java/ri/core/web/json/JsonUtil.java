/*
 * Converts collections, RipNode trees and string arrays into org.json.simple JSONArray values. The
 * Collection and RipNode overloads call each other, so nested structures become nested arrays to
 * any depth. Other objects are added unchanged. A null argument to any overload yields an empty
 * array rather than an exception. main prints the array built from a fixed sample of strings.
 */
package ri.core.web.json;

import java.util.Collection;
import java.util.Iterator;

import org.json.simple.JSONArray;

import ri.core.riri.RipNode;
import ri.core.util.Csv;

public class JsonUtil
{
    // ------------------------------------------------------------
    public static JSONArray toJsonArray(Collection col)
    {
        JSONArray jsa = new JSONArray();
        if (col == null) return jsa;

        Iterator iter = col.iterator();
        while (iter.hasNext())
        {
            Object ob = iter.next();
            // Nested collections, nodes and lists in a string are added as arrays of their own.
            if (ob instanceof Collection)
                jsa.add( toJsonArray((Collection) ob) );

            else if (ob instanceof RipNode)
                jsa.add( toJsonArray((RipNode) ob) );
            
            else if (ob instanceof String)
            {
                String s = (String) ob;
                String sa[] = Csv.toArray(s);
                // A null result counts as zero entries. Any count other than one takes the else
                // branch, so zero entries add an empty nested array, because the String[] overload
                // treats null as empty.
                int salen = sa == null ? 0 : sa.length;
                if (salen == 1)
                    jsa.add(sa[0]);
                
                else 
                    jsa.add( toJsonArray(sa) );
            }
            else
                jsa.add(ob);
        }
        return jsa;
    }

    // ------------------------------------------------------------
    public static JSONArray toJsonArray(RipNode rn)
    {
        JSONArray jsa = new JSONArray();
        if (rn == null) return jsa;

        // A node with no kids array gives an empty JSON array, the same as a null node.
        Object oa[] = rn.getKidsAsArray();
        if (oa == null) return jsa;

        for (Object ob : oa)
        {
            if (ob instanceof Collection)
                jsa.add( toJsonArray((Collection) ob) );

            else if (ob instanceof RipNode)
                jsa.add( toJsonArray((RipNode) ob) );
            
            else if (ob instanceof String)
            {
                // Unlike the Collection overload, strings among a node's kids are added whole and
                // never run through Csv.
                String s = (String) ob;
                jsa.add(s);        
            }
            else
                jsa.add(ob);
        }
        return jsa;
    }

    // ------------------------------------------------------------
    public static JSONArray toJsonArray(String[] sa)
    {
        JSONArray jsa = new JSONArray();
        // Null counts as length zero, so the loop is skipped and an empty array comes back.
        int salen = sa == null ? 0 : sa.length;
        for (int i = 0; i < salen; ++i)
        {
            String s = sa[i];
            jsa.add(s);
        }
        return jsa;
    }
    
    // ------------------------------------------------------------
    // ------------------------------------------------------------
    // ------------------------------------------------------------
    // ------------------------------------------------------------
    public static void main(String[] args)
    {
        // Each string goes in as one element exactly as written, so "aaa=bbb" stays a single
        // entry.
        String sa[] = {"aaa=bbb", "AAA=BBB", "ccc", "CCC"};
        JSONArray jsa = toJsonArray(sa);
        System.out.println(jsa);
    }

}
