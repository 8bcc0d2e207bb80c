package com.melnodor.sb;

/**
 * An IllegalArgumentException that may wrap the exception behind it.
 */
public class StreamBaseIllegalArgumentException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    public StreamBaseIllegalArgumentException(String message) {
        super(message);
    }

    public StreamBaseIllegalArgumentException(Throwable cause) {
        super(cause);
    }

    public StreamBaseIllegalArgumentException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @return true if this exception wraps another
     */
    public boolean hasCause() {
        return getCause() != null;
    }
}
