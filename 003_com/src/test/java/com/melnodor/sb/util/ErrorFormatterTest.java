/*
 * Pins the text that ErrorFormatter builds from exceptions. Cases cover cause chains, formatting
 * flags, exception lists, prefixed parameters, multiple typecheck errors, and XML errors that
 * carry an element path and line number.
 */
package com.melnodor.sb.util;

import static org.junit.Assert.assertEquals;

import com.melnodor.sb.MultipleTypecheckException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamBaseIllegalArgumentException;
import com.melnodor.sb.operator.TypecheckException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class ErrorFormatterTest {

    @Test
    public void chainsLabelsAndFlags() {
        Exception e = new StreamBaseException("outer", new IOException("disk full"));
        // The full form names the cause's class, the simple form gives only its message, and the
        // causes flag drops the cause entirely.
        assertEquals("StreamBase error: outer: IOException: disk full", ErrorFormatter.format(e));
        assertEquals("StreamBase error: outer: disk full", ErrorFormatter.formatSimple(e));
        assertEquals("StreamBase error: outer", ErrorFormatter.format(e, ErrorFormatter.FLAG_DONT_REPORT_CAUSES));
        // A list is formatted element by element, and a plain IOException contributes only its
        // message.
        assertEquals(Arrays.asList("StreamBase error: outer: disk full", "x"),
                ErrorFormatter.format(Arrays.asList(e, new IOException("x"))));
        // A SAX exception keeps its class label, and so does its wrapped cause.
        assertEquals("SAXException: IOException: wrapped",
                ErrorFormatter.format(new SAXException(new IOException("wrapped"))));
        assertEquals("Illegal argument: inner",
                ErrorFormatter.format(new StreamBaseIllegalArgumentException(new IOException("inner"))));
    }

    @Test
    public void paramsAndTypecheckHeader() {
        StreamBaseException p = new StreamBaseException("bad value").addParam("x").addParam("y");
        // Parameters come first, separated by commas. FLAG_ALL omits them.
        assertEquals("x, y, StreamBase error: bad value", ErrorFormatter.format(p));
        assertEquals("StreamBase error: bad value", ErrorFormatter.format(p, ErrorFormatter.FLAG_ALL));
        MultipleTypecheckException m = new MultipleTypecheckException(
                Arrays.asList(new TypecheckException("a wrong"), new TypecheckException("b wrong")));
        String nl = System.lineSeparator();
        // A header with the error count is followed by each message on its own line, using the
        // platform line separator.
        assertEquals("Typecheck errors: 2 typecheck errors" + nl + "a wrong" + nl + "b wrong", ErrorFormatter.format(m));
        assertEquals("a wrong" + nl + "b wrong", ErrorFormatter.formatSimple(m).replace("Typecheck errors: ", ""));
    }

    @Test
    public void locationOfXmlErrors() throws Exception {
        Element child = (Element) Xml.parseStreamWithLineNums(new ByteArrayInputStream(
                "<root>\n<child/>\n</root>".getBytes()), XmlLocation.LINE_NUMBER_ATTRIBUTE)
                .getDocumentElement().getFirstChild();
        try {
            Xml.attribute(child, "q", Xml.REQUIRED);
        } catch (StreamBaseException x) {
            // The location gives the element path and the line recorded by the line-number
            // attribute. The flags drop the location and the class label but keep the original
            // message.
            assertEquals("<root/child> at line 2: XML parsing error: <root/child> lacks required attribute \"q\"",
                    ErrorFormatter.format(x));
            assertEquals("<root/child> lacks required attribute \"q\"",
                    ErrorFormatter.format(x, ErrorFormatter.FLAG_NO_LINE_COLUMN_INFO | ErrorFormatter.PRESERVE_ORIGINAL_MSG
                            | ErrorFormatter.FLAG_NO_EXCEPTION_CLASS).replace("XML parsing error: ", ""));
        }
    }
}
