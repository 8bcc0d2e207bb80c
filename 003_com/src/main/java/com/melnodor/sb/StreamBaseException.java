package com.melnodor.sb;

import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * The checked exception of the SDK. It may carry the {@link Location} it arose at and parameters
 * that name what it concerns.
 */
public class StreamBaseException extends Exception {

    private static final long serialVersionUID = 1L;

    private final Location location;
    private final List<Object> params = new ArrayList<Object>();

    public StreamBaseException(String message) {
        this(null, message, null);
    }

    public StreamBaseException(Throwable cause) {
        this(null, cause == null ? null : cause.toString(), cause);
    }

    public StreamBaseException(String message, Throwable cause) {
        this(null, message, cause);
    }

    protected StreamBaseException(Location location, String message, Throwable cause) {
        super(message, cause);
        this.location = location;
    }

    /**
     * @return where this exception arose, or null
     */
    public Location getLocation() {
        return location;
    }

    /**
     * Adds a parameter that names what this exception concerns.
     *
     * @return this exception
     */
    public StreamBaseException addParam(Object param) {
        params.add(param);
        return this;
    }

    /**
     * @return the parameters joined with ", ", empty when there are none
     */
    public String formatParams() {
        return Util.join(", ", params);
    }
}
