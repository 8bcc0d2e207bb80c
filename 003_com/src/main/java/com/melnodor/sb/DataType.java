package com.melnodor.sb;

import java.util.HashMap;
import java.util.Map;

/**
 * The kinds of value a tuple field holds. There is one instance of each, so they compare by
 * identity.
 */
public final class DataType {

    public static final DataType BOOL = new DataType("bool", Boolean.class);
    public static final DataType INT = new DataType("int", Integer.class);
    public static final DataType LONG = new DataType("long", Long.class);
    public static final DataType DOUBLE = new DataType("double", Double.class);
    public static final DataType STRING = new DataType("string", String.class);
    public static final DataType TIMESTAMP = new DataType("timestamp", Timestamp.class);
    public static final DataType BLOB = new DataType("blob", ByteArrayView.class);
    public static final DataType TUPLE = new DataType("tuple", Tuple.class);
    public static final DataType LIST = new DataType("list", java.util.List.class);
    public static final DataType CAPTURE = new DataType("capture", Tuple.class);
    public static final DataType FUNCTION = new DataType("function", Function.class);

    private static final DataType[] ALL = {
        BOOL, INT, LONG, DOUBLE, STRING, TIMESTAMP, BLOB, TUPLE, LIST, CAPTURE, FUNCTION
    };

    private final String name;
    private final Class<?> javaClass;

    private DataType(String name, Class<?> javaClass) {
        this.name = name;
        this.javaClass = javaClass;
    }

    /**
     * @return the class of the values a field of this type holds
     */
    public Class<?> getJavaClass() {
        return javaClass;
    }

    /**
     * @return the type of that name, as {@link #toString()} gives it
     */
    public static DataType forName(String name) {
        for (DataType type : ALL) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown data type " + name);
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Looks up a functor by data type. The default functor serves the types given at
     * construction; {@link #register} adds one for another type. Registration ends with
     * {@link #finishedRegistering()}.
     */
    public static class Registry<T extends Registry.Functor> {

        /**
         * What a registry holds for each type.
         */
        public interface Functor {
        }

        private final Map<DataType, T> functors = new HashMap<DataType, T>();
        private boolean finished = false;

        public Registry(T defaultFunctor, DataType... types) {
            for (DataType type : types) {
                functors.put(type, defaultFunctor);
            }
        }

        public void register(DataType type, T functor) {
            if (finished) {
                throw new IllegalStateException("Registration of " + type + " after it was finished");
            }
            functors.put(type, functor);
        }

        public void finishedRegistering() {
            finished = true;
        }

        public T get(CompleteDataType type) {
            T functor = functors.get(type.getDataType());
            if (functor == null) {
                throw new IllegalArgumentException("Nothing registered for type " + type);
            }
            return functor;
        }

        public T get(Schema.Field field) {
            return get(field.getCompleteDataType());
        }
    }
}
