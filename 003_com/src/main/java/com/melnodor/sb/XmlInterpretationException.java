package com.melnodor.sb;

import com.melnodor.sb.util.XmlLocation;

/**
 * Well-formed XML whose content does not mean what it must.
 */
public class XmlInterpretationException extends StreamBaseException {

    private static final long serialVersionUID = 1L;

    public XmlInterpretationException(XmlLocation location, String message) {
        super(location, message, null);
    }

    public XmlInterpretationException(XmlLocation location, Throwable cause) {
        super(location, cause == null ? null : cause.toString(), cause);
    }
}
