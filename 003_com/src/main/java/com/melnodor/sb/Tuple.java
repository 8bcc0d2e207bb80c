package com.melnodor.sb;

import java.util.Arrays;
import java.util.Date;

/**
 * The values of the fields of a {@link Schema}, each null until set.
 */
public class Tuple {

    private final Schema schema;
    private final Object[] values;
    private final boolean readOnly;

    Tuple(Schema schema) {
        this(schema, new Object[schema.getFieldCount()], false);
    }

    private Tuple(Schema schema, Object[] values, boolean readOnly) {
        this.schema = schema;
        this.values = values;
        this.readOnly = readOnly;
    }

    public Schema getSchema() {
        return schema;
    }

    public Object getField(int index) {
        return values[index];
    }

    public Object getField(Schema.Field field) {
        return values[indexOf(field)];
    }

    private int indexOf(Schema.Field field) {
        int index = schema.getFieldIndex(field.getName());
        if (index == -1) {
            throw new IllegalArgumentException("No field " + field.getName() + " in " + schema.toHumanString());
        }
        return index;
    }

    /**
     * Sets a field. A timestamp field given a Number holds an interval of that many milliseconds,
     * and given a Date, that time.
     *
     * @throws ClassCastException if the value is not of the field's type
     */
    public void setField(int index, Object value) {
        checkWritable();
        DataType type = schema.getField(index).getCompleteDataType().getDataType();
        if (type == DataType.TIMESTAMP && value instanceof Number) {
            value = Timestamp.msecs(Timestamp.TIMESTAMP_INTERVAL, ((Number) value).longValue());
        } else if (type == DataType.TIMESTAMP && value instanceof Date) {
            value = Timestamp.msecs(Timestamp.TIMESTAMP_ABSOLUTE, ((Date) value).getTime());
        }
        values[index] = type.getJavaClass().cast(value);
    }

    public void setField(Schema.Field field, Object value) {
        setField(indexOf(field), value);
    }

    public void setNull(int index) {
        checkWritable();
        values[index] = null;
    }

    public void setNull(Schema.Field field) {
        setNull(indexOf(field));
    }

    /**
     * Sets every field to null.
     */
    public void clear() {
        checkWritable();
        Arrays.fill(values, null);
    }

    /**
     * @return a copy of this tuple that refuses changes
     */
    public Tuple createReadOnlyTuple() {
        return new Tuple(schema, values.clone(), true);
    }

    private void checkWritable() {
        if (readOnly) {
            throw new IllegalStateException("The tuple is read-only");
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Tuple && schema.equals(((Tuple) o).schema) && Arrays.equals(values, ((Tuple) o).values);
    }

    @Override
    public int hashCode() {
        return 31 * schema.hashCode() + Arrays.hashCode(values);
    }
}
