package com.melnodor.sb;

/**
 * A function value: its name, body or text, argument schema and return type, and how it applies.
 */
public interface Function {

    /**
     * @return the name, or null for an anonymous function
     */
    String getName();

    /**
     * @return the expression the function evaluates, or null
     */
    String getBody();

    /**
     * @return the function's definition as text, or null
     */
    String getStringRep();

    Schema getArgumentSchema();

    CompleteDataType getReturnType();

    /**
     * Applies the function to a tuple of its argument schema.
     */
    Object apply(Tuple arguments) throws StreamBaseException;

    /**
     * Applies the function to its arguments in order.
     */
    Object apply(Object... arguments) throws StreamBaseException;

    /**
     * @return true if a result may be kept for the same arguments
     */
    boolean isCacheable();
}
