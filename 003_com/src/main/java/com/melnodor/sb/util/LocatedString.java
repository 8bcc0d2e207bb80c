package com.melnodor.sb.util;

/**
 * A string with where it was read from.
 */
public final class LocatedString {

    private final String value;
    private final XmlLocation location;

    private LocatedString(String value, XmlLocation location) {
        this.value = value;
        this.location = location;
    }

    /**
     * @return the value with its location, or null for a null value
     */
    public static LocatedString wrap(String value, XmlLocation location) {
        return value == null ? null : new LocatedString(value, location);
    }

    /**
     * @return the plain value, or null for null
     */
    public static String unwrap(LocatedString s) {
        return s == null ? null : s.value;
    }

    public XmlLocation getLocation() {
        return location;
    }

    @Override
    public String toString() {
        return value;
    }
}
