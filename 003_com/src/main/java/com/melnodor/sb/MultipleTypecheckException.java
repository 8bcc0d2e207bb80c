package com.melnodor.sb;

import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Gathers several typecheck errors. Its message is a summary line followed by each error's
 * message on a line of its own.
 */
public class MultipleTypecheckException extends TypecheckException {

    private static final long serialVersionUID = 1L;

    private static final String HEADER_END = " typecheck errors" + System.lineSeparator();

    public MultipleTypecheckException(List<? extends TypecheckException> exceptions) {
        super(exceptions.size() + HEADER_END + Util.join(System.lineSeparator(),
                exceptions.stream().map(TypecheckException::getMessage).collect(Collectors.toList())));
    }

    /**
     * @return the message without its summary line
     */
    public String getMessageNoHeader() {
        return getMessage().substring(getMessage().indexOf(HEADER_END) + HEADER_END.length());
    }
}
