package com.melnodor.sb.operator;

import com.melnodor.sb.StreamBaseException;

/**
 * A value or declaration does not fit the types it is checked against.
 */
public class TypecheckException extends StreamBaseException {

    private static final long serialVersionUID = 1L;

    public TypecheckException(String message) {
        super(message);
    }

    public TypecheckException(String message, Throwable cause) {
        super(message, cause);
    }
}
