package com.melnodor.sb;

import com.melnodor.sb.util.XmlLocation;

/**
 * XML that lacks what it must hold, such as a required attribute.
 */
public class XmlParsingException extends StreamBaseException {

    private static final long serialVersionUID = 1L;

    public XmlParsingException(XmlLocation location, String message) {
        super(location, message, null);
    }
}
