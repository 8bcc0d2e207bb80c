package com.melnodor.sb.util;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Where a node stands in an XML document: its element path and, for a document read by
 * {@link Xml#parseStreamWithLineNums} with {@link #LINE_NUMBER_ATTRIBUTE}, its line.
 */
public class XmlLocation extends Location {

    /** The attribute name to give parseStreamWithLineNums so that locations carry lines. */
    public static final String LINE_NUMBER_ATTRIBUTE = "sb-line-number";

    private final String path;
    private final int line;

    private XmlLocation(String path, int line) {
        this.path = path;
        this.line = line;
    }

    public static XmlLocation forNode(Node node) {
        Element element = Xml.getElement(node);
        String path = element == null ? "" : Xml.getPath(element).toString();
        if (node instanceof Attr) {
            path += "/@" + node.getNodeName();
        }
        int line = -1;
        if (element != null && element.hasAttribute(LINE_NUMBER_ATTRIBUTE)) {
            line = Integer.parseInt(element.getAttribute(LINE_NUMBER_ATTRIBUTE));
        }
        return new XmlLocation(path, line);
    }

    @Override
    public String toHumanReadableString() {
        return line < 0 ? "<" + path + ">" : "<" + path + "> at line " + line;
    }
}
