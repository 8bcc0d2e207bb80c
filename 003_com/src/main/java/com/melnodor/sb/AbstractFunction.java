package com.melnodor.sb;

import com.google.common.base.Objects;
import com.melnodor.sb.util.Msg;

/**
 * Equality and hashing are defined here from name, argument schema, body, string representation,
 * environment bindings and coercion, so subclasses get them consistently.
 */
public abstract class AbstractFunction implements Function {

    /**
     * Provides access to the environment variables
     *
     * @return Bindings stored in a Tuple with a keys column and a values column
     */
    public abstract Tuple getEnvironmentBindings();

    /**
     * @return True if types were coerced upon creation
     */
    public abstract boolean isCoerced();

    /**
     * @return the input coercion
     */
    public abstract Object getInputCoercion();

    /**
     * @return the output coercion
     */
    public abstract Object getOutputCoercion();

    public abstract CompleteDataType getInnerType();

    @Override
    public abstract AbstractFunction clone() throws CloneNotSupportedException;

    public abstract Object getJSON();

    @Override
    public boolean equals(Object other) {
        // A null argument also yields false, through instanceof.
        if (!(other instanceof AbstractFunction)) return false;
        AbstractFunction otherFunction = (AbstractFunction) other;
        // All three results are computed up front, so every getter is called on both functions
        // even when an earlier test already fails.
        boolean equalBodies = Objects.equal(getBody(), otherFunction.getBody()),
                equalReps = Objects.equal(getStringRep(), otherFunction.getStringRep()),
                ret = Objects.equal(getName(), otherFunction.getName()) &&
                Objects.equal(getArgumentSchema(), otherFunction.getArgumentSchema()) &&
        // If either function has no body we compare the stringReps.  If both
        //    have a body, the bodies must be equal, and if both also have a
        //    stringRep, the stringReps must be equal as well.
                ((getBody() == null || otherFunction.getBody() == null) ?
                        equalReps : (equalBodies && (getStringRep() == null ||
                                otherFunction.getStringRep() == null || equalReps))) &&
                Objects.equal(getEnvironmentBindings(), otherFunction.getEnvironmentBindings()) &&
                Objects.equal(isCoerced(), otherFunction.isCoerced()) &&
                (!isCoerced() || (Objects.equal(getInputCoercion(), otherFunction.getInputCoercion()) &&
                        Objects.equal(getOutputCoercion(), otherFunction.getOutputCoercion())));
        return ret;
    }

    /**
     * Applies this function to the given arguments
     */
    @Override
    public Object apply(Object... arguments) throws StreamBaseException {
        // The argument count must match the schema's field count exactly. Argument i becomes field
        // i, so order matters.
        if (arguments.length != getArgumentSchema().getFieldCount()) {
            throw new StreamBaseException(
                    Msg.format("Expected {0} arguments, got {1}",
                            getArgumentSchema().getFieldCount(), arguments.length));
        }

        Tuple t = getArgumentSchema().createTuple();

        for (int i=0; i<arguments.length; i++) {
            t.setField(i, arguments[i]);
        }

        // Delegates to the Tuple overload of apply.
        return apply(t);
    }

    @Override
    public boolean isCacheable() {
        // Never cacheable unless a subclass overrides this.
        return false;
    }

    @Override
    public int hashCode() {
        // The coercions feed the hash only when coerced, just as equals compares them only then.
        // The argument schema, body and string representation are left out, which can only add
        // collisions: equals may ignore the body or the string representation when one is missing.
        return (isCoerced() ? Objects.hashCode(getName(),
                                               getEnvironmentBindings(),
                                               Boolean.valueOf(true),
                                               getInputCoercion(), getOutputCoercion()) :
                              Objects.hashCode(getName(),
                                               getEnvironmentBindings(),
                                               Boolean.valueOf(false)));
    }

    @Override
    public String toString() {
        return getJSON().toString();
    }

    public static String buildFunctionRep(String name, Schema argSchema, String returnType,
                                          String body) {
        // The quoted braces print as literal braces, not placeholders. A null name gives "function
        // " followed directly by the schema text, with no extra space.
        return Msg.format("function {0}{1}-> {2} '{' {3} '}'", name == null ? "" : name + " ",
                argSchema.toHumanString(), returnType, body);
    }
}
