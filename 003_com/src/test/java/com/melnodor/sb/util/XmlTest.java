/*
 * Exercises the Xml helpers on a small fixed document. Parsing is checked from a file, a stream
 * and a string, along with semantic comparison, and reading tags and typed attributes with
 * required, optional and default handling. Error tests check that exceptions carry the element's
 * location. The remaining tests cover text extraction, escaping, iteration, node copying, comment
 * editing and read-only marking.
 */
package com.melnodor.sb.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.XmlInterpretationException;
import com.melnodor.sb.XmlParsingException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The root has an int, a value too large for int, an upper-case boolean and an empty
     * attribute. Two direct child elements are named child, with a third nested under other, and a
     * comment sits between them.
     */
    static final String DOC = "<root a='1' n='5' big='9000000000' flag='TRUE' empty=''>"
            + "<child name='x'>t<b>u</b>v</child><child name='y'/><!-- note --><other><child name='z'>w</child></other></root>";

    @Test
    public void parsesFromEverySource() throws Exception {
        File file = folder.newFile("doc.xml");
        Files.write(file.toPath(), DOC.getBytes("UTF-8"));
        Document fromFile = Xml.parseFile(file.getPath());
        Document fromStream = Xml.parseStream(new ByteArrayInputStream(DOC.getBytes("UTF-8")));
        // A file and a stream read from the same bytes must serialize to semantically equal
        // documents.
        assertTrue(Xml.parseAndCompareSemantically(Xml.serialize(fromFile), Xml.serialize(fromStream)));
        // This copy differs from DOC only by the missing comment, so comments do not count in the
        // comparison.
        assertTrue(Xml.parseAndCompareSemantically(DOC, "<root a='1' n='5' big='9000000000' flag='TRUE' empty=''>"
                + "<child name='x'>t<b>u</b>v</child><child name='y'/><other><child name='z'>w</child></other></root>"));
        assertFalse(Xml.parseAndCompareSemantically(DOC, "<root/>"));
        try {
            Xml.parseString("<root>");
            fail();
        } catch (StreamBaseException expected) {
        }
        // Detects XML from the stream's contents; plain text is not XML.
        assertTrue(Xml.isXml(new ByteArrayInputStream(DOC.getBytes("UTF-8"))));
        assertFalse(Xml.isXml(new ByteArrayInputStream("plain text".getBytes("UTF-8"))));
    }

    @Test
    public void tagsAndAttributes() throws Exception {
        Element root = Xml.parseString(DOC).getDocumentElement();
        Xml.expectTag(root, "root");
        // The extra argument lists another accepted tag name, so a root tag matching either name
        // passes.
        Xml.expectTag(root, "x", "root");
        assertEquals("z", Xml.attribute(Xml.onlyTag(Xml.onlyTag(root, "other")), "name"));
        // Only direct children are counted, so the child nested under other is not included.
        assertEquals(2, Xml.manyTags(root, "child", Xml.REQUIRED).size());
        assertEquals(0, Xml.manyTags(root, "none", Xml.NOT_REQUIRED).size());
        assertNull(Xml.onlyTag(root, "none", Xml.NOT_REQUIRED));
        assertEquals("1", Xml.attribute(root, "a", Xml.NON_EMPTY));
        // A missing optional attribute reads as the empty string.
        assertEquals("", Xml.attribute(root, "missing", Xml.NOT_REQUIRED));
        // The empty attribute counts as absent, so the default d is returned.
        assertEquals("d", Xml.attribute(root, "empty", "d"));
        // A missing attribute's location falls back to the element, while a present one is located
        // at element/@name.
        assertEquals("<root>", Xml.attributeLoc(root, "missing", Xml.NOT_REQUIRED).getLocation().toHumanReadableString());
        assertEquals("<root/@a>", Xml.attributeLoc(root, "a").getLocation().toHumanReadableString());
        // The value is trimmed, and an identifier containing a space prints quoted with a leading
        // #.
        assertEquals("#\"two words\"", Xml.identifier(Xml.parseString("<f name=' two words '/>").getDocumentElement(),
                "name").toString());
        assertEquals(5, Xml.intAttribute(root, "n"));
        assertEquals(7, Xml.intAttribute(root, "missing", 7));
        // 9000000000 exceeds the int range, so it is read as a long.
        assertEquals(9000000000L, Xml.longAttribute(root, "big", 0));
        // TRUE in upper case reads as true.
        assertTrue(Xml.booleanAttribute(root, "flag"));
        assertFalse(Xml.booleanAttribute(root, "missing", false));
        // Names, flags and defaults are parallel arrays. The absent attribute other takes its
        // default, dflt.
        Map<String, String> attrs = Xml.attributes(root, new String[] { "a", "n", "big", "flag", "empty", "other" },
                new Xml.Flag[] { Xml.REQUIRED, Xml.NOT_REQUIRED, Xml.NOT_REQUIRED, Xml.NOT_REQUIRED,
                    Xml.NOT_REQUIRED, Xml.NOT_REQUIRED }, new String[] { null, null, null, null, null, "dflt" });
        assertEquals("dflt", attrs.get("other"));
        assertEquals("1", attrs.get("a"));
    }

    @Test
    public void errorsCarryTheElementsLocation() throws Exception {
        Element root = Xml.parseString(DOC).getDocumentElement();
        // Each row holds an action, the exact exception class expected and its message.
        Object[][] cases = {
            { (Check) () -> Xml.expectTag(root, "other"), XmlInterpretationException.class,
                "Expected <other> but got <root>" },
            { (Check) () -> Xml.onlyTag(root, "child"), XmlInterpretationException.class,
                "Expect only one <child> tag inside <root>" },
            { (Check) () -> Xml.onlyTag(root, "none"), XmlInterpretationException.class, "Missing <none> tag inside <root>" },
            { (Check) () -> Xml.attribute(root, "empty", Xml.NON_EMPTY), XmlParsingException.class,
                "<root> lacks required attribute \"empty\"" },
            { (Check) () -> Xml.intAttribute(root, "a2"), XmlParsingException.class, "<root> lacks required attribute \"a2\"" },
            { (Check) () -> Xml.intAttribute(root, "flag"), XmlInterpretationException.class,
                "java.lang.NumberFormatException: For input string: \"TRUE\"" },
            { (Check) () -> Xml.attributes(root, new String[] { "a" }, new Xml.Flag[] { Xml.REQUIRED }),
                StreamBaseException.class, "<root> Found invalid attribute: \"big\", expected attributes: [a]" },
        };
        for (Object[] c : cases) {
            try {
                ((Check) c[0]).run();
                fail(String.valueOf(c[2]));
            } catch (StreamBaseException e) {
                assertEquals(c[1], e.getClass());
                assertEquals(c[2], e.getMessage());
                // The plain exception class from attribute validation is not checked for a
                // location.
                if (c[1] != StreamBaseException.class) {
                    assertEquals("<root>", e.getLocation().toHumanReadableString());
                }
            }
        }
    }

    /**
     * Lets each lambda in the case table throw the checked exception.
     */
    interface Check {
        void run() throws StreamBaseException;
    }

    @Test
    public void textSearchAndEditing() throws Exception {
        Document doc = Xml.parseString(DOC);
        Element root = doc.getDocumentElement();
        Element x = Xml.findAllElementsDeeply(root, "child").get(0);
        // Only the element's own text nodes are joined, so u inside <b> is skipped and the result
        // is tv.
        assertEquals("tv", Xml.getText(x));
        // The empty second entry comes from the self-closing child.
        assertEquals(Arrays.asList("tv", ""), Xml.getAllTextValues(root, "child"));
        // Unlike manyTags, this search descends, so it also finds the child under other.
        assertEquals(3, Xml.findAllElementsDeeply(root, "child").size());
        assertEquals("a&lt;b &amp; &apos;c&apos; &quot;d&quot; &gt;", Xml.xmlEscape("a<b & 'c' \"d\" >"));
        // &#10; is a character reference for a newline, hence the trailing \n.
        assertEquals("a<b & 'c' \"d\" >\n", Xml.xmlUnescape("a&lt;b &amp; &apos;c&apos; &quot;d&quot; &gt;&#10;"));
        List<String> tags = new ArrayList<String>();
        // Iteration yields only direct element children, skipping text and the comment.
        for (Element e : Xml.elementsIter(root)) {
            tags.add(e.getTagName());
        }
        assertEquals(Arrays.asList("child", "child", "other"), tags);
        assertEquals("other", Xml.elements(root, "other").next().getTagName());

        // The copy belongs to a new document and has no parent.
        Node copy = Xml.copyNode(x);
        assertNotSame(doc, copy.getOwnerDocument());
        assertNull(copy.getParentNode());

        Xml.removeComments(root);
        Xml.commentOut(x, "hidden:");
        // Whitespace is stripped so the check does not depend on serializer indentation.
        String out = Xml.serialize(root, true).replaceAll("\\s+", "");
        // commentOut inserts the label as its own comment, then the element's markup as a second
        // comment. The earlier removeComments dropped the note.
        assertTrue(out, out.contains("<!--hidden:--><!--<childname=\"x\">t<b>u</b>v</child>--><childname=\"y\"/>"));
        assertFalse(out.contains("note"));

        assertFalse(Xml.isReadOnly(root));
        Xml.setReadOnly(root);
        assertTrue(Xml.isReadOnly(root));
    }
}
