package com.melnodor.sb.util;

import com.melnodor.sb.MultipleTypecheckException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamBaseIllegalArgumentException;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.melnodor.sb.util.internal.InternalProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.xml.sax.SAXException;

/**
 * Utility class to create a message from an exception.
 *
 */
public class ErrorFormatter {

    /**
     * No flags.
     */
    public static final int FLAG_NONE = 0;

    /**
     * Don't report the exception line and column information, if any.
     */
    public static final int FLAG_NO_LINE_COLUMN_INFO = 1<<0;
    /**
     * Don't report the class name of the exception.
     */
    public static final int FLAG_NO_EXCEPTION_CLASS = 1<<1;
    /**
     * Don't report the causes tied to the exception, if any.
     */
    public static final int FLAG_DONT_REPORT_CAUSES = 1<<2;
    /**
     * Don't report the header/summary of a MultipleTypecheckException (if any).
     */
    public static final int FLAG_NO_MULTIPLE_TYPCHECK_EXCEPTION_HEADER = 1<<3;
    /**
     * Don't report any information beyond the errors explicitly carried by the given exception, including
     * labels dervied from the exception's type.
     */
    public static final int PRESERVE_ORIGINAL_MSG = 1<<4;
    /**
     * All flags combined.
     */
    public static final int FLAG_ALL = FLAG_NO_LINE_COLUMN_INFO | FLAG_NO_EXCEPTION_CLASS
            | FLAG_DONT_REPORT_CAUSES | FLAG_NO_MULTIPLE_TYPCHECK_EXCEPTION_HEADER | PRESERVE_ORIGINAL_MSG;

    /**
     * Static methods only; no instances.
     */
    private ErrorFormatter() {
    }

    /**
     * Formats a list of throwables into nicely formatted strings representing them (using the
     * {@link #formatSimple(Throwable)} method).  The return list will be in the same order as the given
     * list.
     *
     * @param throwables A list of throwables.
     *
     * @return A list of nicely formatted strings.
     */
    public static List<String> format(List<? extends Throwable> throwables) {
        // Lists.transform returns a lazy view. Each element is formatted when read, and again on
        // every read.
        return Lists.transform(throwables, FUNCTION_EXCEPTION_TO_SIMPLE_MESSAGE);
    }

    public static String formatSimple(Throwable throwable) {
        // Leaves out line/column, class names and the multiple-typecheck header, but still follows
        // causes.
        return FUNCTION_EXCEPTION_TO_SIMPLE_MESSAGE.apply(throwable);
    }

    public static String format(Throwable throwable) {
        // No flags, so everything is reported, causes included.
        return format(throwable, FLAG_NONE);
    }

    /**
     * Formats a throwable to look like it would in the log or on STDERR.
     *
     * @param throwable
     * @param flags
     * @return A nicely formatted string with information about the throwable (and its causes).
     */
    public static String format(Throwable throwable, int flags) {
        // A side effect on top of formatting: the stack trace is also logged when this property is
        // set.
        if (InternalProperties.StreamBase.PRINT_JAVA_STACK_TRACES) {
            Msg.error(throwable);
        }

        ArrayList<String> elements = new ArrayList<String>();

        // Holds the previous label in the chain, so nested exceptions of the same type are
        // labelled once.
        String lastTranslation = null;
        Throwable t = throwable;
        while (t != null) {
            String typeString = t.getClass().getName();
            String translation;

            // Try to translate the type name into something more friendly.
            try {
                translation = RESOURCE_BUNDLE.getString(typeString);
            } catch (MissingResourceException e) {
                if((flags & FLAG_NO_EXCEPTION_CLASS) == 0) {
                    int dot = typeString.lastIndexOf('.');
                    // With no bundle entry, the simple class name is used: "java.io.IOException"
                    // gives "IOException".
                    translation = typeString.substring(dot + 1);
                } else {
                    translation = "";
                }
            }

            // Add in the translation, but not if it's going to need to be reported more than once.
            if(translation.equals(lastTranslation)) {
                translation = "";
            } else {
                lastTranslation = translation;
            }

            // If we're dealing with a StreamBaseIllegalArgumentException then
            // just report the cause, since we're not reporting the exception class.
            if(t instanceof StreamBaseIllegalArgumentException && ((StreamBaseIllegalArgumentException)t).hasCause()) {
                // The wrapper is skipped within this same pass. The rest of the loop reports its
                // cause, though the label was taken from the wrapper's type.
                t = t.getCause();
            // Otherwise, report the message, if there is one.
            } else if (t instanceof StreamBaseIllegalArgumentException) {
                // This message may be added again below. The join loop drops the repeat.
                elements.add(t.getMessage());
            }

            // If we have some sort of rich exception, then we might have additional state such
            // as line/column and/or parameters, that we want to add to the info.
            if (t instanceof StreamBaseException) {
                StreamBaseException sbex = (StreamBaseException)t;
                if ((flags & FLAG_NO_LINE_COLUMN_INFO) == 0) {
                    Location location = sbex.getLocation();
                    if (location != null) {
                        elements.add(location.toHumanReadableString());
                    }
                }

                if((flags & PRESERVE_ORIGINAL_MSG) == 0) {
                    String params = sbex.formatParams();
                    if (params != null && params.length() != 0) {
                        // Parameters go before the label: params "x, y" and label "Bad value" give
                        // "x, y, Bad value".
                        translation = (translation.length() == 0 ? params : params + ", " + translation);
                    }
                }
            }

            // Once we have any line/column info, messages, and parameters, we add on the type info.
            // So, at this point, we have "query.sbapp: Error at line 49 column 13: column 'theta' not found (Column name not found)".
            if (translation.length() != 0) {
                elements.add(translation);
            }

            // Only report on exceptions that have messages which don't repeat the message of their immediate cause.
            if((getCause(t) != null && t.getMessage() != null) &&
                t.getMessage().equals(getCause(t).toString())) {

                // Don't print out the message, since it was already added into the cause text.

            } else if(t.getMessage() != null) {

                String throwablesMessage = t.getMessage();

                // For MultipleTypecheckExceptions, some folks don't want to report the "summary"/header,
                // so we take care of that here.
                if((flags & FLAG_NO_MULTIPLE_TYPCHECK_EXCEPTION_HEADER) != 0 && t instanceof MultipleTypecheckException) {
                    throwablesMessage = ((MultipleTypecheckException)t).getMessageNoHeader();
                }

                // Always just report the message, if any.
                elements.add(throwablesMessage);
            }

            // Stop after the first exception if causes aren't wanted.
            if((flags & FLAG_DONT_REPORT_CAUSES) != 0) {
                // Only the outermost exception is reported.
                break;
            }

            t = getCause(t);
        }

        String message = "";
        // Elements are joined with ": ". Any element already contained in the text built so far is
        // dropped, including a mere substring such as "index" after "reindex failed".
        for (int i = 0; i < elements.size(); i++) {
            String element = elements.get(i);
            if (message.contains(element)) {
                continue;
            } else {
                if (i == 0) {
                    message = element;
                } else {
                    message = message + ": " + element;
                }
            }
        }
        return message;
    }

    private static Throwable getCause(Throwable t) {
        // A SAXException carries its wrapped exception via getException, which is treated as its
        // cause.
        if (t instanceof SAXException) {
            return ((SAXException) t).getException();
        } else {
            return t.getCause();
        }
    }

    private static final Function<Throwable,String> FUNCTION_EXCEPTION_TO_SIMPLE_MESSAGE =
            new Function<Throwable,String>() {
                @Override
                public String apply(Throwable t) {
                    return format(t, FLAG_NO_LINE_COLUMN_INFO | FLAG_NO_EXCEPTION_CLASS
                            | FLAG_NO_MULTIPLE_TYPCHECK_EXCEPTION_HEADER);
                }
            };

    /** Name of the resource bundle */
    private static final String BUNDLE_NAME = "com.melnodor.sb.util.exception";

    /** the resource bundle with the messages */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

}
