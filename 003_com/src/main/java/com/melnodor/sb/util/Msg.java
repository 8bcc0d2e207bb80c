/*
 * Formats MessageFormat patterns and logs them through a single slf4j logger named
 * com.melnodor.sb.
 */
package com.melnodor.sb.util;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Message formatting, and logging through slf4j with {@link MessageFormat} patterns.
 */
public final class Msg {

    private static final Logger LOGGER = LoggerFactory.getLogger("com.melnodor.sb");

    private Msg() {
    }

    public static String format(String pattern, Object... args) {
        return MessageFormat.format(pattern, args);
    }

    public static void debug(String pattern, Object... args) {
        // The level check comes first, so formatting costs nothing while debug is off. With no
        // arguments the pattern is logged as written, so its quotes and braces are not
        // interpreted.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(args.length == 0 ? pattern : format(pattern, args));
        }
    }

    /**
     * Logs at the finer level below debug.
     */
    public static void debug2(String pattern, Object... args) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(args.length == 0 ? pattern : format(pattern, args));
        }
    }

    public static void error(Throwable throwable) {
        // String.valueOf turns a null message into the text "null", so the stack trace is still
        // logged.
        LOGGER.error(String.valueOf(throwable.getMessage()), throwable);
    }
}
