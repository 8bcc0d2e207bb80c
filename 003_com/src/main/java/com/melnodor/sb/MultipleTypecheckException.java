package com.melnodor.sb;

import com.melnodor.sb.operator.TypecheckException;

import java.util.ArrayList;
import java.util.List;

/**
 * Gathers several typecheck errors. Its message is a summary line followed by each error's
 * message on a line of its own.
 */
public class MultipleTypecheckException extends TypecheckException {

    private static final long serialVersionUID = 1L;

    private final List<TypecheckException> exceptions;

    public MultipleTypecheckException(List<? extends TypecheckException> exceptions) {
        super(exceptions.size() + " typecheck errors" + System.lineSeparator() + joinMessages(exceptions));
        this.exceptions = new ArrayList<TypecheckException>(exceptions);
    }

    private static String joinMessages(List<? extends TypecheckException> exceptions) {
        StringBuilder buf = new StringBuilder();
        for (TypecheckException e : exceptions) {
            if (buf.length() > 0) {
                buf.append(System.lineSeparator());
            }
            buf.append(e.getMessage());
        }
        return buf.toString();
    }

    /**
     * @return the message without its summary line
     */
    public String getMessageNoHeader() {
        return joinMessages(exceptions);
    }
}
