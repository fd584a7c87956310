/*
 * Lets an object supply its own XML, which XmlHelper inserts unescaped.
 */
package ri.core.web;

public interface CanXml {
    String toXml();
}
