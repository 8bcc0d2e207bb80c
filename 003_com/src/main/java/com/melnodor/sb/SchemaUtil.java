package com.melnodor.sb;

/**
 * Shared schemas.
 */
public final class SchemaUtil {

    /** The schema with no fields. */
    public static final Schema EMPTY_SCHEMA = new Schema();

    private SchemaUtil() {
    }
}
