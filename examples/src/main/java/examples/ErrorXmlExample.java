/*
 * Prints an exception with its cause in two formats, then parses a small XML document, reads its
 * attributes, shows a required-attribute error and serializes the root element.
 */
package examples;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.ErrorFormatter;
import com.melnodor.sb.util.Xml;

import java.io.FileNotFoundException;

import org.w3c.dom.Element;

/**
 * An exception chain formatted; a small XML document parsed, read by attribute and serialized.
 */
public class ErrorXmlExample {

    public static void main(String[] args) throws Exception {
        // The FileNotFoundException is the cause, so both lines of output show a chain of two
        // exceptions.
        StreamBaseException chain = new StreamBaseException("cannot load the application",
                new FileNotFoundException("app.sbapp"));
        System.out.println(ErrorFormatter.format(chain));
        System.out.println(ErrorFormatter.formatSimple(chain));

        Element root = Xml.parseString("<app name='demo'><stream name='in' size='3'/></app>").getDocumentElement();
        Element stream = Xml.onlyTag(root, "stream");
        // intAttribute reads size='3' as a number rather than as text.
        System.out.println("app " + Xml.attribute(root, "name") + ", stream " + Xml.attribute(stream, "name")
                + " of size " + Xml.intAttribute(stream, "size"));
        try {
            // The stream element has no type attribute, so asking for it as REQUIRED leads to the
            // StreamBaseException handled below.
            Xml.attribute(stream, "type", Xml.REQUIRED);
        } catch (StreamBaseException e) {
            System.out.println(ErrorFormatter.format(e));
        }
        System.out.println(Xml.serialize(root, true));
    }
}
