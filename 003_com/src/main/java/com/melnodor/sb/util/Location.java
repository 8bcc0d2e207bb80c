package com.melnodor.sb.util;

/**
 * Where something stands in a source, for messages.
 */
public abstract class Location {

    public abstract String toHumanReadableString();

    @Override
    public String toString() {
        return toHumanReadableString();
    }
}
