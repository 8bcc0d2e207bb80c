package com.melnodor.sb.util;

import org.apache.commons.lang3.CharSet;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.XmlInterpretationException;
import com.melnodor.sb.XmlParsingException;
import com.melnodor.sb.util.internal.InternalProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Utility methods for dealing with Xml documents.
 */
public class Xml {
    
    /**
     * Used only by isXml; parseStreamWithLineNums builds a fresh factory on each call.
     */
    private static final ThreadLocal<SAXParserFactory> SAX_PARSER_FACTORY_THREAD_LOCAL = ThreadLocal.withInitial(Xml::newSAXParserFactory);

    @SuppressWarnings("nls")
    private static final String XML_FEATURES_XINCLUDE = "http://apache.org/xml/features/xinclude";

    @SuppressWarnings("nls")
    public static final String XML_HEADER = "<?xml version=\"1.0\"?>";

    public static final boolean SUPPORTS_XINCLUDE;
    static {
        // This probes once, on a throwaway factory, whether the JAXP parser accepts the XInclude
        // feature, and the result holds for the life of the class. Without
        // InternalProperties.System.DO_XINCLUDE the probe is skipped and SUPPORTS_XINCLUDE stays
        // false.
        DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
        boolean xInclude = false;
        if (InternalProperties.System.DO_XINCLUDE) {
            try {
                fact.setFeature(XML_FEATURES_XINCLUDE, true);
                xInclude = true;
            } catch (ParserConfigurationException e) {
                Msg.debug("XInclude is not supported: {0}", e);
                // Some parsers don't support XInclude
            }
        }
        SUPPORTS_XINCLUDE = xInclude;
    }

    /** DocumentBuilders are not thread safe, so keep one per thread. */
    private static ThreadLocal<DocumentBuilder> _builder =
        new ThreadLocal<DocumentBuilder>()
        {
            // Each thread gets one builder. synchronized serializes builder creation across
            // threads, and every builder carries MyErrorHandler.
            @Override
            protected synchronized DocumentBuilder initialValue()
            {
                return getDocumentBuilder();
            }
        };

    /** Save and reuse XPath objects, one per thread. */
    private static final ThreadLocal<XPath> xpath = new ThreadLocal<XPath>() {
        @SuppressWarnings("nls")
        @Override
        protected XPath initialValue() {
            XPathFactory fact = XPathFactory.newInstance();
            return fact.newXPath();
        }
        
    };

    /**
     * Warnings are only logged. error and fatalError rethrow, so recoverable errors also end the
     * parse and reach callers as SAXException, which most methods here wrap in
     * StreamBaseException.
     */
    private static class MyErrorHandler implements ErrorHandler {

        @Override
        public void warning(SAXParseException e) throws SAXException {
            Msg.debug(e.toString());
        }

        @SuppressWarnings("nls")
        @Override
        public void error(SAXParseException e) throws SAXException {
            Msg.debug(Msg.format("{0} at {1}:{2}", e.toString(), e.getLineNumber(), e.getColumnNumber()));
            throw e;
        }

        @SuppressWarnings("nls")
        @Override
        public void fatalError(SAXParseException e) throws SAXException {
            Msg.debug(Msg.format("{0} at {1}:{2}", e.toString(), e.getLineNumber(), e.getColumnNumber()));
            throw e;
        }
    }

    /** Turns off resolution of external entities, where the parser allows it. */
    @SuppressWarnings("nls")
    private static void disableExternalEntities(DocumentBuilderFactory fact) {
        try {
            fact.setFeature("http://xml.org/sax/features/external-general-entities", false);
            fact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            Msg.debug("External entities could not be disabled: {0}", e);
        }
    }

    /** Create a SAXParserFactory that does not resolve external entities, where the parser allows it. */
    @SuppressWarnings("nls")
    private static SAXParserFactory newSAXParserFactory() {
        // If the features are rejected, the factory keeps its defaults and is still returned.
        SAXParserFactory fact = SAXParserFactory.newInstance();
        try {
            fact.setFeature("http://xml.org/sax/features/external-general-entities", false);
            fact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException | SAXException e) {
            Msg.debug("External entities could not be disabled: {0}", e);
        }
        return fact;
    }

    public static DocumentBuilderFactory getDocumentFactory() {
        try {
            DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
            
            if (SUPPORTS_XINCLUDE) {
                // Namespace awareness is switched on only together with XInclude, so without
                // XInclude, parsing is not namespace aware.
                fact.setNamespaceAware(true);
                fact.setFeature(XML_FEATURES_XINCLUDE, true);
                // This stops the parser from adding xml:base attributes to included elements.
                fact.setFeature("http://apache.org/xml/features/xinclude/fixup-base-uris", false);
            }
            // This is applied in every case. If the parser rejects the features, the factory is
            // still returned with its defaults.
            disableExternalEntities(fact);
            return fact;
        } catch (ParserConfigurationException e) {
            throw new RuntimeException("DocumentBuilderFactory error", e);
        }
    }

    @SuppressWarnings("nls")
    private static DocumentBuilder getDocumentBuilder() {
        DocumentBuilder builder;
        try {
            DocumentBuilderFactory fact = getDocumentFactory();
            builder = fact.newDocumentBuilder();
            builder.setErrorHandler(new MyErrorHandler());
            return builder;
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Create a new blank Xml Document object. */
    public static Document newDocument() {
        // The document is created by the calling thread's builder.
        return _builder.get().newDocument();
    }

    /** Top-level call to add a comment to a node, either a Document or an Element */
    public static Comment addComment(Node parent, String comment)
    {
        // A Document has no owner document, since getOwnerDocument returns null for it, so it
        // serves as its own factory.
        Document doc = (parent.getNodeType() == Node.DOCUMENT_NODE)
            ? (Document) parent
            : parent.getOwnerDocument();
        Comment elt = doc.createComment(comment);
        parent.appendChild(elt);
        return elt;
    }

    /** Top-level call to add a comment to a node, either a Document or an Element */
    public static Comment addCommentToTop(Node parent, String comment)
    {
        Document doc = (parent.getNodeType() == Node.DOCUMENT_NODE)
            ? (Document) parent
            : parent.getOwnerDocument();
        Comment elt = doc.createComment(comment);
        // An empty parent has no first child, so the new node is appended and becomes its only
        // child.
        Node firstChild = parent.getFirstChild();
        if (firstChild == null) {
            parent.appendChild(elt);
        } else {
            parent.insertBefore(elt, firstChild);
        }
        return elt;
    }
    
    /** Top-level call to add an element to a node, either a Document or an Element */
    public static Element addElement(Node parent, String what)
    {
        // Appending an element to a Document that already has a root element raises a
        // DOMException.
        Document doc = (parent.getNodeType() == Node.DOCUMENT_NODE)
                        ? (Document) parent
                        : parent.getOwnerDocument();
        Element elt = doc.createElement(what);
        parent.appendChild(elt);
        return elt;
    }

    /** Top-level call to add an element to the top of a node, either a Document or an Element */
    public static Element addElementToTop(Node parent, String what)
    {
        Document doc = (parent.getNodeType() == Node.DOCUMENT_NODE)
            ? (Document) parent
            : parent.getOwnerDocument();
        Element elt = doc.createElement(what);
        Node firstChild = parent.getFirstChild();
        if (firstChild == null) {
            parent.appendChild(elt);
        } else {
            parent.insertBefore(elt, firstChild);
        }
        return elt;
    }

    /**
     * Parse XML input stream, producing a Document. Does not close the stream;
     * parseStream(InputStream is) does.
     */
    public static Document parse(InputStream stream) throws IOException, StreamBaseException
    {
        try {
            // The stream stays open and IOException passes through unwrapped; only SAXException is
            // wrapped.
            return _builder.get().parse(stream);
        } catch (SAXException e) {
            throw new StreamBaseException(e);
        }
    }

    /**
     * Parse XML input source, producing a Document.
     */
    public static Document parse(InputSource source) throws IOException, StreamBaseException
    {
        try {
            return _builder.get().parse(source);
        } catch (SAXException e) {
            throw new StreamBaseException(e);
        }
    }

    /**
     * Parses an input stream, closes it, and assigns line number attributes to the
     * result document elements. 
     * @throws StreamBaseException 
     */
    @SuppressWarnings("nls")
    public static Document parseStreamWithLineNums(InputStream is, final String lineNumAttribName) throws StreamBaseException {
         // The DOM is built by hand from SAX events so that each element can carry the locator's
         // line number. Only elements and their attributes are copied; character data, comments
         // and processing instructions are absent from the result.
         Document doc;
        try {
            SAXParserFactory factory = newSAXParserFactory();
            SAXParser parser = factory.newSAXParser();    
            DocumentBuilderFactory docBuilderFactory = Xml.getDocumentFactory();
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();            
            doc = docBuilder.newDocument();            
            final Stack<Element> elementStack = new Stack<Element>();
            DefaultHandler handler = new DefaultHandler() {
                private Locator locator;

                @Override
                public void setDocumentLocator(Locator locator)
                {
                    this.locator = locator;
                }
                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException{
                    // createElement with the qualified name keeps any prefix as part of the tag
                    // name, and no namespace URI is recorded.
                    Element el = doc.createElement(qName);
                    for (int i = 0; i < attributes.getLength(); i++) {
                        el.setAttribute(attributes.getQName(i), attributes.getValue(i));
                    }
                    // This is set after the copied attributes, so an input attribute that already
                    // has the name lineNumAttribName is overwritten by the line number.
                    el.setAttribute(lineNumAttribName, String.valueOf(locator.getLineNumber()));
                    // Elements are pushed unattached and joined to their parent only when they
                    // close. Siblings close in document order, so child order is preserved.
                    elementStack.push(el);
                }

                @Override
                public void endElement (String uri, String localName, String qName) {
                    Element closedEl = elementStack.pop();
                    if (elementStack.isEmpty()) { // Is this the root element?
                        doc.appendChild(closedEl);
                    } else {
                        Element parentEl = elementStack.peek(); 
                        parentEl.appendChild(closedEl);
                    }
                }
            };
            parser.parse(is, handler);
        } catch (Exception e) {
            throw new StreamBaseException(e);
        } finally {
            // The stream is closed on every path. An exception from close, thrown in finally,
            // replaces any parse error already in flight.
            try {
                is.close();
            } catch (IOException e) {
                throw new StreamBaseException(e);
            }
        }
        return doc;
    }

    /**
     * Parse XML input stream, producing a Document.
     * @throws StreamBaseException for all exceptions
     */
    public static Document parseStream(InputStream is) throws StreamBaseException
    {
        try {
            // Unlike parse(InputStream), this closes the stream on every path. A close failure
            // replaces any parse exception.
            return _builder.get().parse(is);
        } catch (SAXException e) {
            throw new StreamBaseException(e);
        } catch (IOException e) {
            throw new StreamBaseException(e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                throw new StreamBaseException(e);
            }
        }
    }

    /**
     * Parse the file as XML.
     * @param filename the file name to parse
     * @return the Document that the file holds
     * @throws StreamBaseException in case there were any errors parsing the file
     */
    public static Document parseFile(String filename) throws StreamBaseException
    {
        return parseFile(new File(filename));
    }

    /**
     * Parse the file as XML.
     * @param f the File to parse
     * @return the Document that the file holds
     * @throws StreamBaseException in case there were any errors parsing the file
     */
    public static Document parseFile(File f) throws StreamBaseException
    {
        try {
            // parseStream takes ownership of fis and closes it. If opening fails, there is nothing
            // to close.
            FileInputStream fis = new FileInputStream(f);
            return parseStream(fis);
        } catch (FileNotFoundException e) {
            throw new StreamBaseException(e);
        }
    }

    /**
     * Parse a string as XML. Wraps checked exceptions in a StreamBaseException.
     */
    public static Document parseString(CharSequence data) throws StreamBaseException
    {
        try {
            // data must not be null. Each call reuses this thread's builder.
            return _builder.get().parse(new InputSource(new StringReader(data.toString())));
        } catch (SAXException e) {
            throw new StreamBaseException(e);
        } catch (IOException e) {
            throw new StreamBaseException(e);
        }
    }

    /**
     * Parse a string as XML, letting SAXException through and wrapping
     * IOException in a RuntimeException.
     */
    public static Document parseStringStdException(CharSequence data) throws SAXException
    {
        try {
            return _builder.get().parse(new InputSource(new StringReader(data.toString())));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Assert that a given element has a given tag name, or throw XmlInterpretationException. */
    public static void expectTag(Element elt, String name) throws XmlInterpretationException
    {
        // The message shows the full path from the root, e.g. Expected <b> but got <root/a>.
        if (!elt.getTagName().equals(name)) {
            throw new XmlInterpretationException(XmlLocation.forNode(elt),
                    MessageFormat.format("Expected <{0}> but got <{1}>", name, getPath(elt)));
        }
    }

    /**
     * Names must match exactly, and an empty names array always throws. The message lists the
     * names as Arrays.asList prints them, e.g. "[a, b]".
     */
    public static void expectTag(Element elt, String...names) throws XmlInterpretationException
    {
        for (int i = 0; i < names.length; i++) {
            if (elt.getTagName().equals(names[i]))
               return;
        }
        throw new XmlInterpretationException(XmlLocation.forNode(elt),
                                             MessageFormat.format("Expected <{0}> but got <{1}>", Arrays.asList(names), getPath(elt)));
    }

    /** Get the only sub-tag element of this element; throws if there are none or more than one. */
    public static Element onlyTag(Element parent) throws XmlInterpretationException
    {
        // Only element children count; text and comments are ignored. It throws at the second
        // element found without scanning the rest.
        Element ret = null;
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                if (ret != null) {
                    throw new XmlInterpretationException(XmlLocation.forNode(parent),
                            MessageFormat.format("Expect only one tag inside <{0}>", getPath(parent)));
                }
                ret = (Element) node;
            }
        }
        if (ret == null) {
            throw new XmlInterpretationException(XmlLocation.forNode(parent),
                    MessageFormat.format("Empty <{0}>", getPath(parent)));
        }
        return ret;
    }

    /** Get the only tag of this name that should be found inside the parent. */
    public static Element onlyTag(Element parent, String name) throws XmlInterpretationException
    {
        return onlyTag(parent, name, REQUIRED);
    }

    /**
     * The private constructor means only the three constants below exist, and every check compares
     * them by identity.
     */
    public static class Flag {
        private Flag() {
        }
    }

    /** Get the only tag of this name that should be found inside the parent. */
    public static Element onlyTag(Element parent, String name, Flag req) throws XmlInterpretationException
    {
        Element ret = null;
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                Element elt = (Element) node;
                if (elt.getTagName().equals(name)) {
                    if (ret != null) {
                        throw new XmlInterpretationException(XmlLocation.forNode(parent),
                                MessageFormat.format("Expect only one <{0}> tag inside <{1}>", name, getPath(parent)));
                    }
                    ret = elt;
                }
            }
        }
        // Any flag other than NOT_REQUIRED, including NON_EMPTY, makes the tag required here.
        if (ret == null && req != Xml.NOT_REQUIRED) {
            throw new XmlInterpretationException(XmlLocation.forNode(parent),
                    MessageFormat.format("Missing <{0}> tag inside <{1}>", name, getPath(parent)));
        }
        return ret;
    }

    /** Get all the tags of this name that are found directly inside the parent. */
    @SuppressWarnings("nls")
    public static List<Element> manyTags(Element parent, String name, Flag req)
            throws StreamBaseException
    {
        List<Element> results = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element elt = (Element) n;
                Msg.debug2("found tag {0}", elt.getTagName());
                if (elt.getTagName().equals(name)) {
                    results.add(elt);
                }
            }
        }
        // The same rule applies here, but the exception is a plain StreamBaseException with no
        // XmlLocation.
        if (req != Xml.NOT_REQUIRED && results.size() == 0) {
            throw new StreamBaseException("Missing <" + name + "> tag inside <" + getPath(parent) + ">");
        }
        return results;
    }

    public static final Flag NOT_REQUIRED = new Flag();

    public static final Flag REQUIRED = new Flag();

    public static final Flag NON_EMPTY = new Flag();

    /** Extract a (usually required) attribute from the element. */
    public static String attribute(Element parent, String name, Xml.Flag req)
            throws XmlParsingException
    {
        return LocatedString.unwrap(attributeLoc(parent, name, req));
    }

    public static LocatedString attributeLoc(Element parent, String name, Flag req)
            throws XmlParsingException
    {
        return attributeLoc(parent, name, req, null);
    }

    public static LocatedString identifier(Element parent, String name, Flag req, String error)
            throws XmlParsingException
    {
        return Util.normalizeIdentifier(attributeLoc(parent, name, req, error));
    }

    public static LocatedString identifier(Element parent, String name, Flag req)
            throws XmlParsingException
    {
        return identifier(parent, name, req, null);
    }

    public static LocatedString identifier(Element parent, String name) throws XmlParsingException
    {
        return identifier(parent, name, NOT_REQUIRED, null);
    }

    /** Get a path from the root for this node. */
    @SuppressWarnings("nls")
    public static Path getPath(Node n)
    {
        StringBuilder buf = new StringBuilder();
        while (n != null) {
            if (n instanceof Element) {
                if (buf.length() > 0) {
                    buf.insert(0, '/');
                }
                buf.insert(0, ((Element) n).getTagName());
            }
            n = n.getParentNode();
        }
        return new Path(buf.toString());
    }

    @SuppressWarnings("nls")
    public static LocatedString attributeLoc(Element parent, String name, Flag req, String error)
            throws XmlParsingException
    {
        // getAttributeNode tells an absent attribute from an empty one; getAttribute would report
        // "" for both.
        Attr attr = parent.getAttributeNode(name);
        String value = attr != null ? attr.getValue() : null;
        // REQUIRED rejects only a missing attribute. NON_EMPTY also rejects a present value that
        // Util.isEmpty reports as empty. A caller-supplied error replaces the default message.
        if (((req == REQUIRED) && (value == null)) || ((req == NON_EMPTY) && Util.isEmpty(value))) {
            if (error == null) {
                error = MessageFormat.format("<{0}> lacks required attribute \"{1}\"", getPath(parent), name);
            }
            throw new XmlParsingException(XmlLocation.forNode(parent), error);
        }
        // A missing attribute yields "" located at the element, never null. A present one is
        // located at its Attr node.
        if (value == null) {
            return LocatedString.wrap("", XmlLocation.forNode(parent));
        }
        return LocatedString.wrap(value, XmlLocation.forNode(attr));
    }

    /** Get the Located value of the indicated optional attribute or null if it does not exist. */
    public static LocatedString attributeOrNullLoc(Element parent, String name)
    {
        // hasAttribute is checked first because getAttribute returns "" for a missing attribute.
        if (parent.hasAttribute(name)) {
            return LocatedString.wrap(parent.getAttribute(name), XmlLocation.forNode(parent.getAttributeNode(name)));
        }
        return null;
    }

    /** Get a the value of the indicated optional attribute or null if it does not exist. */
    public static String attributeOrNull(Element parent, String name)
    {
        if (parent.hasAttribute(name)) {
            return parent.getAttribute(name);
        }
        return null;
    }

    public static LocatedString attributeLoc(Element parent, String name) throws XmlParsingException
    {
        return attributeLoc(parent, name, NOT_REQUIRED);
    }

    public static String attribute(Element parent, String name) throws XmlParsingException
    {
        return LocatedString.unwrap(attributeLoc(parent, name));
    }

    public static LocatedString attributeLoc(Element parent, String name, String defaultValue) throws XmlParsingException {
        LocatedString result = attributeLoc(parent, name, NOT_REQUIRED);
        // The default is used for a missing attribute and also for one that Util.isEmpty treats as
        // empty. It is located at the element.
        return Util.isEmpty(result) ? LocatedString.wrap(defaultValue, XmlLocation.forNode(parent)) : result;
    }

    public static String attribute(Element parent, String name, String defaultValue) throws XmlParsingException {
	    return LocatedString.unwrap(attributeLoc(parent, name, defaultValue));
    }

    public static int intAttribute(Element parent, String name) throws XmlParsingException, XmlInterpretationException
    {
        // Under NON_EMPTY, a missing attribute fails with XmlParsingException and a malformed
        // number with XmlInterpretationException. Integer.parseInt neither trims nor reads hex, so
        // " 12", "0x10" and "3000000000" all fail, while "-7" gives -7.
        String val = attribute(parent, name, NON_EMPTY);
        try {
            return Integer.parseInt(val);
        } catch (NumberFormatException e) {
            throw new XmlInterpretationException(XmlLocation.forNode(parent), e);
        }
    }

    public static int intAttribute(Element parent, String name, int defaultValue) throws XmlParsingException, XmlInterpretationException
    {
        // NOT_REQUIRED returns "" for a missing attribute, which the empty check turns into
        // defaultValue.
        String val = attribute(parent, name, NOT_REQUIRED);
        if (Util.isEmpty(val)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(val);
        } catch (NumberFormatException e) {
            throw new XmlInterpretationException(XmlLocation.forNode(parent), e);
        }
    }

    public static long longAttribute(Element parent, String name, long defaultValue) throws XmlParsingException, XmlInterpretationException
    {
        String val = attribute(parent, name, NOT_REQUIRED);
        if (Util.isEmpty(val)) {
            return defaultValue;
        }
        try {
            return Long.parseLong(val);
        } catch (NumberFormatException e) {
            throw new XmlInterpretationException(XmlLocation.forNode(parent), e);
        }
    }

    public static boolean booleanAttribute(Element parent, String name) throws XmlParsingException
    {
        String val = attribute(parent, name, NON_EMPTY);
        // Boolean.parseBoolean gives true only for "true" in any letter case. "yes", "1" or "on"
        // give false without error.
        return asBoolean(val);
    }

    /**
     * Returns the boolean typed attribute value (true/false) on an XML object, or
     * the default value if not present.
     * 
     * @param parent
     *            XML object to inspect
     * @param name
     *            the XML attribute name
     * @param defaultValue
     *            the default if the attribute is not present.
     * @return the boolean value of the attribute or the default if not present.
     */
    public static boolean booleanAttribute(Element parent, String name, boolean defaultValue) throws XmlParsingException
    {
        boolean result;
        // A null parent or a missing attribute gives defaultValue. A present but empty attribute
        // still reaches the NON_EMPTY check and throws.
        if (parent != null && parent.hasAttribute(name)) {
        	result = booleanAttribute(parent, name);
        } else {
            result = defaultValue;
        }
        return result;
    }

    public static boolean asBoolean(String val) {
        return Boolean.parseBoolean(val);
    }

    public static boolean boolAttribute(Element parent, String name) throws XmlParsingException
    {
        // A missing attribute reads as "" and therefore as false.
        return Boolean.parseBoolean(attribute(parent, name, NOT_REQUIRED));
    }
    
    /**
     * Return attributes of a DOM Node. Allows for an arbitrary number of attribute names and flags, but will throw a
     * StreamBaseException if any attribute name is not in the legal list. If an attribute is not listed, it will be put
     * in the result as "null".
     * @param parent the parent node
     * @param validAttributes the list of valid attribute names
     * @param flags whether each attribute name is REQUIRED, NOT_REQUIRED or NON_EMPTY
     * @return a map of the node's attribute names and attribute values
     * @throws StreamBaseException if there is an attribute that is not in the list of valid attribute names
     */
    public static Map<String, String> attributes(Element parent, String[] validAttributes, Flag[] flags) 
            throws StreamBaseException {
        // All defaults are null, so absent attributes map to null and REQUIRED catches them.
        String[] defaultVals = new String[validAttributes.length];
        return attributes(parent, validAttributes, flags, defaultVals);
    }

    /**
     * Return attributes of a DOM Node. Allows for an arbitrary number of attribute names and flags, but will throw a
     * StreamBaseException if any attribute name is not in the legal list. An attribute that is absent gets its
     * default value in the result.
     * 
     * @param parent the parent node
     * @param validAttributes the list of valid attribute names
     * @param flags whether each attribute name is REQUIRED, NOT_REQUIRED or NON_EMPTY
     * @param defaultValues the list of default values for each attribute name
     * @return a map of the node's attribute names and attribute values
     * @throws StreamBaseException if there is an attribute that is not in the list of valid attribute names
     */
    @SuppressWarnings("nls")
    public static Map<String, String> attributes(Element parent, String[] validAttributes, Flag[] flags, String[] defaultValues) 
            throws StreamBaseException {
        // Lengths are checked before the element is touched. A mismatch is a caller error, hence
        // IllegalArgumentException.
        if (validAttributes.length != flags.length) {
            throw new IllegalArgumentException(Msg.format(
                    "names arrays ({0}) and flags array ({1}), must be the same size", validAttributes.length,
                    flags.length));
        }
        if (validAttributes.length != defaultValues.length) {
            throw new IllegalArgumentException(Msg.format(
                    "names arrays ({0}) and default values array ({1}), must be the same size", validAttributes.length,
                    defaultValues.length));
        }
        // Every valid name goes in first with its default. This makes containsKey the check for
        // invalid names and lets a present attribute overwrite its default. Example: names
        // {"name","type"}, flags {REQUIRED, NOT_REQUIRED}, defaults null: <x name="a"/> gives
        // {name=a, type=null}, while <x bogus="1"/> throws.
        Map<String, String> ret = new HashMap<String, String>(validAttributes.length);
        for (int i = 0; i < validAttributes.length; i++) {
            ret.put(validAttributes[i], defaultValues[i]);
        }
        NamedNodeMap attributes = parent.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr a = (Attr) attributes.item(i);
            if (!ret.containsKey(a.getNodeName())) {
                throw new StreamBaseException(Msg.format(
                        "<{0}> Found invalid attribute: \"{1}\", expected attributes: {2}", getPath(parent),
                        a.getNodeName(), Arrays.asList(validAttributes)));
            }
            ret.put(a.getNodeName(), a.getNodeValue());
        }

        for (int i = 0; i < flags.length; i++) {
            Flag f = flags[i];
            if (f != NOT_REQUIRED) {
                // The check runs after merging, so a non-null default satisfies REQUIRED even when
                // the attribute is absent.
                String value = ret.get(validAttributes[i]);
                if (((f == REQUIRED) && (value == null))
                   || ((f == NON_EMPTY) && Util.isEmpty(value))) {
                    throw new StreamBaseException("<" + getPath(parent).toString() + "> lacks required attribute \""
                            + validAttributes[i] + "\"");
                }
            }
        }

        return ret;
    }

    /**
     * Serialize a Document to a Writer.
     */
    public static void serialize(Node doc, Writer writer)
    {
        serialize(doc, writer, false);
    }

    /**
     * Serialize a Document to a Writer.
     * @param omit_xml_decl true if <?xml version="1.0"?> should be removed
     */
    public static void serialize(Node doc, Writer writer, boolean omit_xml_decl)
    {
        StreamResult streamResult = new StreamResult(writer);
        serialize(doc, streamResult, omit_xml_decl);
    }

    @SuppressWarnings("nls")
    private static final String INDENT_ATTRIBUTE = "indent-number";
    /**
     * Serialize a Document to a StreamResult.
     * @param omit_xml_decl true if <?xml version="1.0"?> should be removed
     */
    public static void serialize(Node doc, StreamResult streamResult, boolean omit_xml_decl) {
        try {
            DOMSource ds = new DOMSource(doc);
            TransformerFactory fact = TransformerFactory.newInstance();
            try {
                // indent-number is a factory attribute read by the JDK's built-in transformer. A
                // factory that does not know it throws IllegalArgumentException, which is ignored.
                fact.setAttribute(INDENT_ATTRIBUTE, Integer.valueOf(4));
            } catch (IllegalArgumentException e) {
                // Ignore; some parsers don't support indent-number
            }

            // A transformer with no stylesheet copies the tree as it is.
            Transformer t = fact.newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, (omit_xml_decl ? "yes" : "no")); //$NON-NLS-1$ //$NON-NLS-2$
            // This output property and indent-number both ask for four-space indentation, so
            // whichever the transformer recognises takes effect.
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4"); //$NON-NLS-1$ // not all parsers support this //$NON-NLS-2$
            
            t.transform(ds, streamResult);
        } catch (TransformerException e) {
            // TransformerException becomes unchecked, so serialize callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Serialize a Node (usually an Element or Document) to a String.
     */
    public static String serialize(Node doc)
    {
        return serialize(doc, false);
    }

    /**
     * Serialize a Node (usually an Element or Document) to a String.
     * @param omit_xml_decl true if <?xml version="1.0"?> should be removed
     */
    public static String serialize(Node doc, boolean omit_xml_decl)
    {
        StringWriter sw = new StringWriter();
        serialize(doc, sw, omit_xml_decl);
        return sw.toString();
    }

    /** Get the text within (or inside) of this element. */
    @SuppressWarnings("nls")
    public static String getText(Element valueElt) {
        // Only direct Text children are read. CDATA sections count, since CDATASection is a Text,
        // but nested elements are skipped: <a>x<b>y</b>z</a> gives "xz".
        StringBuilder out = new StringBuilder();
        Node n = valueElt.getFirstChild();
        while (n != null) {
            if (n instanceof Text) {
                out.append(n.getNodeValue());
            }
            n = n.getNextSibling();
        }
        return out.toString();
    }

    /** Return all the text values of the specified element name contained within parent. */
    public static List<String> getAllTextValues(Element parent, String elementName) {
        List<String> values = new ArrayList<String>();
        List<Element> elements = findAllElements(parent, elementName);
        Iterator<Element> iter = elements.iterator();
        while (iter.hasNext()) {
            values.add(getText(iter.next()));
        }
        return values;
    }
    
    /** Find all the elements with a certain name in the given element. Will only find those at parent's level 
     *  within the XML tree. */
    public static List<Element> findAllElements(Element parent, String elementName) {
        // Only direct children are searched; findAllElementsDeeply covers descendants.
        List<Element> results = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element elt = (Element) n;
                if (elt.getTagName().equals(elementName)) {
                    results.add(elt);
                }
            }
        }
        return results;
    }

    /** Find all the param elements with a certain attribute name in the given element. Will only find those
     * at parent's level within the XML tree.
     * @param parent the element to find all the params in
     * @param paramName the name of the param to find
     * @return the param elements that have the specified attribute name
     */
    public static List<Element> findAllParameters(Element parent, String paramName) {
        List<Element> params = findAllElements(parent, "param"); //$NON-NLS-1$
        List<Element> ret = new ArrayList<Element>();
        for (Iterator<Element> iterator = params.iterator(); iterator.hasNext();) {
            Element element = iterator.next();
            // getAttribute gives "" for a param that has no name attribute.
            String name = element.getAttribute("name"); //$NON-NLS-1$
            if (name != null && name.equals(paramName)) {
                ret.add(element);
            }
        }
        return ret;
    }

    public static List<Element> findAllElementsDeeply(Element start, String elementName)
    {
    	List<Element> results = new ArrayList<Element>();
    	collectAllElementsDFS(start, elementName, results);
    	return results;
    }
    
    private static void collectAllElementsDFS(Element at, String name, List<Element> matches)
    {
    	// The walk is pre-order. start itself is included if it matches, each element comes before
    	// its descendants, and recursion depth equals tree depth.
    	if (name.equals(at.getTagName())) {
    		matches.add(at);
    	}
    	Iterator<Element> children = elements(at);
    	while (children.hasNext()) {
    		Element childElement = children.next();
    		collectAllElementsDFS(childElement, name, matches);
    	}
    }

    /**
     * Encodes a the String with common XML escaped characters.
     * 
     * @param in
     *            String to be escaped
     * @return the escaped String, or null if in is null
     */
    @SuppressWarnings("nls")
    public static String xmlEscape(String in) {
        if (in == null) {
            return null;
        }
        // All five predefined entities are escaped, so the result fits both text content and
        // attributes quoted with either ' or ". Other characters pass through unchanged. Example:
        // a<b & 'c' becomes a&lt;b &amp; &apos;c&apos;.
        int length = in.length();
        StringBuilder out = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            char ch = in.charAt(i);
            switch (ch) {
            case '<':
                out.append("&lt;");
                break;
            case '>':
                out.append("&gt;");
                break;
            case '&':
                out.append("&amp;");
                break;
            case '"':
                out.append("&quot;");
                break;
            case '\'':
                out.append("&apos;");
                break;
            default:
                out.append(ch);
            }
        }
        return out.toString();
    }

    /**
     * Replaces the common XML entity escapes (&quot;, &amp;, &lt;, &gt;, &apos;)
     * and the character references &#13; and &#10; with the characters they stand for.
     * 
     * @param in
     *            the input String
     * @return the unescaped String, or null if in is null
     */
    public static String xmlUnescape(String in) {
        // &amp; goes last so that an escaped entity such as &amp;lt; is not unescaped twice
        return (in == null) ? null :
                in.replaceAll("&quot;", "\"")
                                .replaceAll("&lt;", "<")
                                .replaceAll("&gt;", ">")
                                .replaceAll("&apos;", "'")
                                .replaceAll("&#13;", "\r")
                                .replaceAll("&#10;", "\n")
                                .replaceAll("&amp;", "&");
    }
    
    /**
     * Helper for iterating over elements.
     */
    private static class ElementIterator
        implements Iterator<Element>
    {
        /**
         * child always holds the next node to return, or null when done. A null tag matches any
         * element.
         */
        private final String tag;
        private Node child;

        ElementIterator(Element root) {
            this(root, null);
        }

        ElementIterator(Element root, String tag) {
            // A null root gives an empty iterator.
            if (root != null) {
                child = root.getFirstChild();
            } else {
                child = null;
            }
            this.tag = tag;
            skipNonElements();
        }

        private void skipNonElements() {
            while (child != null) {
                if (!(child instanceof Element)) {
                    // skip non-element
                } else if (tag == null || ((Element) child).getTagName().equals(tag)) {
                    return;
                }
                child = child.getNextSibling();
            }
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("remove");
        }

        @Override
        public boolean hasNext() {
            // This is valid only because skipNonElements has already advanced to a match.
            return child != null;
        }

        @SuppressWarnings("nls")
        @Override
        public Element next() {
            Element ret = (Element) child;
            // The successor is fixed before the element is returned, so the caller may remove or
            // move the returned element without disturbing iteration.
            child = child.getNextSibling();
            skipNonElements();
            return ret;
        }

    }

    public static Iterator<Element> elements(Element root) {
        return new ElementIterator(root);
    }

    public static Iterable<Element> elementsIter(Element root) {
        return Util.iter(elements(root));
    }

    public static Iterable<Element> elementsIter(Element root, String tag) {
        return Util.iter(elements(root, tag));
    }

    public static Iterator<Element> elements(Element root, String tag) {
        return new ElementIterator(root, tag);
    }

    public static void main(String[] args)
    {
        // This prints which DocumentBuilder implementation JAXP selected on this classpath.
        DocumentBuilder db = Xml.getDocumentBuilder();
        @SuppressWarnings("nls")
        String diag = "db.getClass() = " + db.getClass();
        System.out.println(diag);
    }

    public static void commentedOutbyStudio(Element e) {
        commentOut(e, "StreamBase Studio Managed:");
    }

    public static void commentOut(Element e, String comment) {
        Node parent;
        Document doc;
        // e must have a parent. The assert runs only when assertions are enabled.
        assert (e.getOwnerDocument() != null);
        doc = e.getOwnerDocument();
        parent = e.getParentNode();
        // It is serialized without a declaration and trimmed, so the comment holds just the
        // element's markup.
        Comment c = doc.createComment(Xml.serialize(e, true).trim());
        // Replacing first puts c in the tree, where it then serves as the reference node for
        // inserting the label comment before it.
        parent.replaceChild(c, e);
        parent.insertBefore(doc.createComment(comment), c);
    }

    @SuppressWarnings("nls")
    public static String xml2Delimited(Element element) {
        // Only direct child elements are joined, as name=text separated by "; ":
        // <p><a>1</a><b>x</b></p> gives "a=1; b=x". Names and text are not escaped.
        StringBuilder buf = new StringBuilder();
        NodeList children = element.getChildNodes();
        boolean first = true;
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                if (first) {
                    first = false;
                } else {
                    buf.append("; ");
                }
                buf.append(n.getNodeName());
                buf.append("=");
                buf.append(getText((Element) n));
            }
        }
        return buf.toString();
    }

    // Remove all comments (recursively)
    public static void removeComments(Node e) {
        NodeList l = e.getChildNodes();
        List<Node> toRemove = new ArrayList<Node>();
        for (int i = 0; i < l.getLength(); i++) {
            Node n = l.item(i);
            if (n.getNodeType() == Node.COMMENT_NODE) {
                toRemove.add(n);
            } else {
                removeComments(n);
            }
        }
        // getChildNodes returns a live list. Comments are gathered first and removed afterwards,
        // because removing inside the index loop would shift the list and skip the node after each
        // removed comment.
        for (Node removable : toRemove) {
            e.removeChild(removable);
        }
    }

    @SuppressWarnings("nls")
    private static String collapseWhitespace(String in) {
        return in.replaceAll("\\s*", " ");
    }

    /**
     * Semantically compare parsed XML. That is, ignore differences in comments
     * and whitespace.
     * @param a
     * @param b
     * @return true if both are null, equal, or parse to the same normalized XML
     */
    public static boolean parseAndCompareSemantically(String a, String b) {

        // Two nulls compare equal and one null compares unequal. Identical strings return true
        // before any parsing, so identical text that is not well-formed still counts as equal.
        if (a == null || b == null) {
            return a == b;
        }
        // Fast and accurate
        if (a.equals(b)) {
            return true;
        }
        try {
            Document aDoc = parseString(a);
            Document bDoc = parseString(b);
            Element aElem = aDoc.getDocumentElement();
            Element bElem = bDoc.getDocumentElement();
            removeComments(aElem);
            removeComments(bElem);
            // Dropping a comment leaves the text on either side as separate nodes. normalize
            // merges them, so "a<!--x-->b" and "ab" both end up as the single text node "ab".
            aElem.normalize();
            bElem.normalize();
            // Only the root element is serialized, so comments and processing instructions outside
            // it never take part in the comparison.
            String normalA = collapseWhitespace(Xml.serialize(aElem, true));
            String normalB = collapseWhitespace(Xml.serialize(bElem, true));
            return normalA.equals(normalB);
        } catch (StreamBaseException ex) {
            // Unparseable XML compares as different
        }
        return false;
    }

    /**
     * Semantically compare parsed URL encoded XML. That is, ignore differences in
     * comments and whitespace.
     * @param aURLEncoded
     * @param bURLEncoded
     * @return the result of parseAndCompareSemantically on the decoded strings
     */
     public static boolean decodeUrlParseAndCompareSemantically(String aURLEncoded,
            String bURLEncoded) {

        String a = Util.decodeURL(aURLEncoded);
        String b = Util.decodeURL(bURLEncoded);
        return parseAndCompareSemantically(a, b);
    }

    /**
     * Return the element that contains the given node. If the node is an element
     * and not a Document, then it returns the node itself.
     * @param n
     * @return the containing element, or null for other node types
     */
    public static Element getElement(Node n) {
        // Text, CDATA and comment nodes resolve through their parent. Other node types, such as
        // processing instructions, give null.
        switch (n.getNodeType()) {
        case Node.DOCUMENT_NODE:
            return ((Document) n).getDocumentElement();
        case Node.ELEMENT_NODE:
            return (Element) n;
        case Node.ATTRIBUTE_NODE:
            return ((Attr) n).getOwnerElement();
        case Node.TEXT_NODE:
        case Node.CDATA_SECTION_NODE:
        case Node.COMMENT_NODE:
            return getElement(n.getParentNode());
        default:
            return null;
        }
    }

    /**
     * Verify that the given element has this as its tag name.
     * @param elt
     * @param name
     * @throws XmlInterpretationException if the tag name does not match.
     */
    public static void assertTag(Element elt, String name) throws XmlInterpretationException {
        if (!elt.getTagName().equals(name)) {
            throw new XmlInterpretationException(XmlLocation.forNode(elt),
                    MessageFormat.format("Expected tag <{0}> got <{1}>", name, getPath(elt)));
        }
    }

    /**
     * Return a (cached per-thread) XPath object to use for evaluation.
     * @return shared XPath object
     */
    public static XPath getXPath() {
        // XPath objects are not thread safe, so each thread gets its own. Do not hand the result
        // to another thread.
        return xpath.get();
    }

    /**
     * Returns the node's read-only flag, read through its "getReadOnly" method.
     */
    public static boolean isReadOnly(Node node) throws StreamBaseException {
        // This works only on node classes that have a getReadOnly method returning boolean.
        return ((Boolean) Util.invokeMethod(node, "getReadOnly")).booleanValue();
    }

    /**
     * Sets the node's read-only flag through its "setReadOnly" method.
     */
    public static void setReadOnly(Node node) throws StreamBaseException {
        // setReadOnly is called with two true arguments.
        Util.invokeMethod(node, "setReadOnly", true, true);
    }

    public static void copyAttributes(Node from, Element to) {
        // getAttributes returns null for nodes that are not Elements, so from must be an Element.
        // Attributes of the same name on to are overwritten.
        NamedNodeMap attrs = from.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            to.setAttribute(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        }
    }

    /** Make a copy of the node, and return it for adoption by another Document.*/
    public static Node copyNode(Node node) {
        // The node is imported deeply into a fresh document that is then dropped, so the copy has
        // no parent. DOM rejects inserting a node owned by another document, so the target
        // document must import or adopt it.
        return newDocument().importNode(node, true);
    }

    /**
     * @return the CharSet Encoding to use when serializing.
     * @see #getDefaultSerializeCharsetName()
     */
    public static CharSet getDefaultSerializeCharsetEncoding() {
        return CharSet.getInstance(getDefaultSerializeCharsetName());
    }

    /**
     * @return the Name of the CharSet to use when serializing.
     * @see #getDefaultSerializeCharsetEncoding()
     */
    @SuppressWarnings("nls")
	public static String getDefaultSerializeCharsetName() {
		return "UTF-8";
	}

	/**
	 * @return true if the stream represents an xml document 
	 */
	public static boolean isXml(InputStream stream) {
	    // A one-element array lets the anonymous handler set the result.
	    final boolean[] ret = new boolean[] { false };
	    try {
            // The factory comes from this thread's copy, built with external entities disabled
            // where the parser allows.
            SAXParser parser = SAX_PARSER_FACTORY_THREAD_LOCAL.get().newSAXParser();
            parser.parse(stream, new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes)
                        throws SAXException {
                    ret[0] = true;
                    // Stop parsing at the first element
                    throw new SAXException();
                }
            });
        } catch (Exception e1) {
            // The deliberate stop, or a parse or I/O error; ignore it
        } finally {
            Util.close(stream);
        }
	    // The result is true as soon as one start tag is seen, even if later content is malformed.
	    // An empty or non-XML stream gives false, and the stream is closed on every path.
	    return ret[0];
	}
}
