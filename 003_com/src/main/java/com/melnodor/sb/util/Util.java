package com.melnodor.sb.util;

import com.melnodor.sb.StreamBaseException;
import com.tibco.ep.sb.product.util.PathUtil;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * Small helpers shared across the SDK.
 */
public final class Util {

    private static final Pattern PLAIN_IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
    private static final String EXOTIC_START = "#\"";

    private Util() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isEmpty(LocatedString s) {
        return s == null || isEmpty(s.toString());
    }

    /**
     * @return an Iterable that hands out the given iterator once
     */
    public static <T> Iterable<T> iter(final Iterator<T> iterator) {
        return () -> iterator;
    }

    /**
     * Decodes URL-encoded UTF-8 text.
     */
    public static String decodeURL(String encoded) {
        try {
            return URLDecoder.decode(encoded, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Calls the public method of that name whose parameters take the given arguments.
     *
     * @return what the method returns
     * @throws StreamBaseException if there is no such method or it fails
     */
    public static Object invokeMethod(Object target, String methodName, Object... args) throws StreamBaseException {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                try {
                    return method.invoke(target, args);
                } catch (IllegalArgumentException e) {
                    // parameters of other types; try the next method of that name
                } catch (IllegalAccessException | InvocationTargetException e) {
                    throw new StreamBaseException("Cannot call " + methodName + " on " + target.getClass().getName(), e);
                }
            }
        }
        throw new StreamBaseException("No method " + methodName + " on " + target.getClass().getName()
                + " takes " + args.length + " arguments");
    }

    /**
     * Closes quietly: a null or a failure to close is ignored.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Msg.debug("Ignoring close failure: {0}", e);
            }
        }
    }

    /**
     * @return the identifier trimmed and in its canonical form: wrapped only when it is not a
     *         plain identifier; null stays null
     */
    public static LocatedString normalizeIdentifier(LocatedString identifier) {
        if (identifier == null) {
            return null;
        }
        String normal = wrapExoticIdentifier(unwrapExoticIdentifier(identifier.toString().trim()));
        return LocatedString.wrap(normal, identifier.getLocation());
    }

    public static String join(String separator, Iterable<?> items) {
        StringBuilder buf = new StringBuilder();
        for (Object item : items) {
            if (buf.length() > 0) {
                buf.append(separator);
            }
            buf.append(item);
        }
        return buf.toString();
    }

    /**
     * A name that is not a plain identifier (a letter or underscore, then letters, digits and
     * underscores) is written as {@code #"name"}, with its quotes and backslashes escaped.
     */
    public static String wrapExoticIdentifier(String name) {
        if (name == null || PLAIN_IDENTIFIER.matcher(name).matches()) {
            return name;
        }
        return EXOTIC_START + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Reverses {@link #wrapExoticIdentifier(String)}; other names pass unchanged.
     */
    public static String unwrapExoticIdentifier(String name) {
        if (name == null || name.length() < 3 || !name.startsWith(EXOTIC_START) || !name.endsWith("\"")) {
            return name;
        }
        return name.substring(2, name.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
    }

    /**
     * @return the bytes from offset, length of them, as lower-case hex
     */
    public static String toHexString(byte[] bytes, int offset, int length) {
        StringBuilder buf = new StringBuilder(length * 2);
        for (int i = offset; i < offset + length; i++) {
            buf.append(Character.forDigit((bytes[i] >> 4) & 0xf, 16)).append(Character.forDigit(bytes[i] & 0xf, 16));
        }
        return buf.toString();
    }

    /**
     * Deletes a directory and all it holds.
     *
     * @return false if that failed
     */
    public static boolean deleteDir(File dir) {
        try {
            PathUtil.deleteDirectoryTree(dir.toPath());
            return true;
        } catch (IOException e) {
            Msg.debug("Cannot delete {0}: {1}", dir, e);
            return false;
        }
    }
}
