package com.melnodor.sb;

import java.util.Objects;

/**
 * A {@link DataType} with what it needs to be whole: the element type of a list, the schema of a
 * tuple, the argument schema and return type of a function.
 */
public class CompleteDataType {

    private final DataType dataType;
    private final CompleteDataType elementType;
    private final Schema schema;

    protected CompleteDataType(DataType dataType, CompleteDataType elementType, Schema schema) {
        this.dataType = dataType;
        this.elementType = elementType;
        this.schema = schema;
    }

    /**
     * @return the type of a kind that needs nothing more (not LIST, TUPLE or FUNCTION)
     */
    public static CompleteDataType forSimpleType(DataType dataType) {
        if (dataType == DataType.LIST || dataType == DataType.TUPLE || dataType == DataType.FUNCTION) {
            throw new IllegalArgumentException(dataType + " needs more than its kind");
        }
        return new CompleteDataType(dataType, null, null);
    }

    public static CompleteDataType forList(CompleteDataType elementType) {
        return new CompleteDataType(DataType.LIST, elementType, null);
    }

    public static CompleteDataType forTuple(Schema schema) {
        return new CompleteDataType(DataType.TUPLE, null, schema);
    }

    public static FunctionType forFunction(Schema argumentSchema, CompleteDataType returnType) {
        return new FunctionType(argumentSchema, returnType);
    }

    public DataType getDataType() {
        return dataType;
    }

    /**
     * @return the element type of a list, else null
     */
    public CompleteDataType getElementType() {
        return elementType;
    }

    /**
     * @return the schema of a tuple, else null
     */
    public Schema getSchema() {
        return schema;
    }

    /**
     * Converts a value to this type where a plain conversion exists: a number to the type's kind
     * of number, anything to its text for a string. Other values pass unchanged.
     */
    public Object convert(Object value) {
        if (value instanceof Number) {
            Number n = (Number) value;
            if (dataType == DataType.INT) {
                return n.intValue();
            } else if (dataType == DataType.LONG) {
                return n.longValue();
            } else if (dataType == DataType.DOUBLE) {
                return n.doubleValue();
            }
        }
        if (value != null && dataType == DataType.STRING) {
            return value.toString();
        }
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CompleteDataType) || o.getClass() != getClass()) {
            return false;
        }
        CompleteDataType other = (CompleteDataType) o;
        return dataType == other.dataType && Objects.equals(elementType, other.elementType)
                && Objects.equals(schema, other.schema);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dataType, elementType, schema);
    }

    @Override
    public String toString() {
        if (dataType == DataType.LIST) {
            return "list(" + elementType + ")";
        } else if (dataType == DataType.TUPLE) {
            return "tuple" + schema.toHumanString();
        }
        return dataType.toString();
    }

    /**
     * The type of a function: its argument schema and return type.
     */
    public static class FunctionType extends CompleteDataType {

        private final Schema argumentSchema;
        private final CompleteDataType returnType;

        FunctionType(Schema argumentSchema, CompleteDataType returnType) {
            super(DataType.FUNCTION, null, null);
            this.argumentSchema = argumentSchema;
            this.returnType = returnType;
        }

        public Schema getArgumentSchema() {
            return argumentSchema;
        }

        public CompleteDataType getReturnType() {
            return returnType;
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && argumentSchema.equals(((FunctionType) o).argumentSchema)
                    && returnType.equals(((FunctionType) o).returnType);
        }

        @Override
        public int hashCode() {
            return Objects.hash(argumentSchema, returnType);
        }

        @Override
        public String toString() {
            return "function" + argumentSchema.toHumanString() + " -> " + returnType;
        }
    }
}
