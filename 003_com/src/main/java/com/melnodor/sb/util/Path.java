package com.melnodor.sb.util;

/**
 * The path of an element from the document's root, e.g. {@code root/child}.
 */
public class Path {

    private final String path;

    public Path(String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        return path;
    }
}
