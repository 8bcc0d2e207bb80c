/*
 * Holds a tuple's fields as an immutable ordered list and converts it to and from XML. Reading
 * runs readFields and readType in mutual recursion, so a type nests to any depth. Writing runs
 * writeFields and writeType the same way and builds the shape that reading expects. Lookups,
 * equality and text form all follow field order.
 */
package com.melnodor.sb;

import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The ordered, named and typed fields of a {@link Tuple}. Its XML form is
 * {@code <schema><field name="a" type="int"/>...</schema>}, where a list field holds an
 * {@code <element-type>}, a tuple field a {@code <schema>}, and a function field its argument
 * {@code <schema>} and a {@code <return-type>}.
 */
public class Schema {

    /**
     * Tag names shared by reading and writing, so both sides agree on the XML shape.
     */
    private static final String SCHEMA = "schema";
    private static final String FIELD = "field";
    private static final String ELEMENT_TYPE = "element-type";
    private static final String RETURN_TYPE = "return-type";

    private final List<Field> fields;

    public Schema(Field... fields) {
        // Copies the array, so later changes to it do not reach the schema; no arguments give an
        // empty schema, and duplicate names are kept.
        this.fields = Collections.unmodifiableList(new ArrayList<Field>(Arrays.asList(fields)));
    }

    /**
     * Reads a schema from the XML that {@link #as_xml()} writes.
     */
    public Schema(String xml) throws StreamBaseException {
        // The document's root element must be the schema element itself.
        this(readFields(Xml.parseString(xml).getDocumentElement()));
    }

    private static Field[] readFields(Element schemaElement) throws StreamBaseException {
        Xml.expectTag(schemaElement, SCHEMA);
        List<Field> fields = new ArrayList<Field>();
        for (Element field : Xml.elementsIter(schemaElement, FIELD)) {
            // Fields keep their document order. Each needs a name attribute, and its type comes
            // from the same element.
            fields.add(new Field(Xml.attribute(field, "name", Xml.REQUIRED), readType(field)));
        }
        return fields.toArray(new Field[0]);
    }

    private static CompleteDataType readType(Element typed) throws StreamBaseException {
        // An unknown type name throws IllegalArgumentException from DataType.forName, not
        // StreamBaseException.
        DataType type = DataType.forName(Xml.attribute(typed, "type", Xml.REQUIRED));
        if (type == DataType.LIST) {
            // For example, a field with type="list" and a child element-type with type="int" reads
            // the child, gets forSimpleType(INT), and wraps it as list(int).
            return CompleteDataType.forList(readType(Xml.onlyTag(typed, ELEMENT_TYPE)));
        } else if (type == DataType.TUPLE) {
            // A tuple field holds a nested schema element, read recursively.
            return CompleteDataType.forTuple(new Schema(readFields(Xml.onlyTag(typed, SCHEMA))));
        } else if (type == DataType.FUNCTION) {
            // A function field holds its argument schema and a return-type element, and the return
            // type may be nested as well.
            return CompleteDataType.forFunction(new Schema(readFields(Xml.onlyTag(typed, SCHEMA))),
                    readType(Xml.onlyTag(typed, RETURN_TYPE)));
        }
        // Only kinds that need nothing more reach here; LIST, TUPLE and FUNCTION were handled
        // above.
        return CompleteDataType.forSimpleType(type);
    }

    /**
     * @return the schema as the root element of a new document
     */
    public Element as_xml() {
        Document doc = Xml.newDocument();
        // Adds the schema element under the new document.
        return writeFields(doc);
    }

    /**
     * Takes a Node, so the same code serves the document root and a nested field element.
     */
    private Element writeFields(org.w3c.dom.Node parent) {
        Element schema = Xml.addElement(parent, SCHEMA);
        for (Field field : fields) {
            Element f = Xml.addElement(schema, FIELD);
            f.setAttribute("name", field.getName());
            writeType(f, field.getCompleteDataType());
        }
        return schema;
    }

    private static void writeType(Element typed, CompleteDataType type) {
        // Every typed element gets a type attribute, and nested elements are added only for list,
        // tuple and function.
        typed.setAttribute("type", type.getDataType().toString());
        if (type.getDataType() == DataType.LIST) {
            writeType(Xml.addElement(typed, ELEMENT_TYPE), type.getElementType());
        } else if (type.getDataType() == DataType.TUPLE) {
            type.getSchema().writeFields(typed);
        } else if (type instanceof CompleteDataType.FunctionType) {
            CompleteDataType.FunctionType function = (CompleteDataType.FunctionType) type;
            // Writes the argument schema as a schema child of the field, where readType looks for
            // it.
            function.getArgumentSchema().writeFields(typed);
            writeType(Xml.addElement(typed, RETURN_TYPE), function.getReturnType());
        }
    }

    public List<Field> getFields() {
        return fields;
    }

    public Field getField(int index) {
        return fields.get(index);
    }

    /**
     * @return the index of the field of that name, or -1 when there is none
     */
    public int getFieldIndex(String name) {
        // A linear scan that returns the first match, so with duplicate names later fields are
        // never found.
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public int getFieldCount() {
        return fields.size();
    }

    public Tuple createTuple() {
        return new Tuple(this);
    }

    /**
     * @return the fields as text, e.g. {@code (a int, b string)}
     */
    public String toHumanString() {
        // Uses each type's toString, so a list of int prints as "xs list(int)".
        return "(" + Util.join(", ", fields.stream().map(f -> f.getName() + " " + f.getCompleteDataType())
                .collect(Collectors.toList())) + ")";
    }

    @Override
    public boolean equals(Object o) {
        // Equal only with the same fields in the same order; reordering fields makes the schemas
        // unequal.
        return o instanceof Schema && fields.equals(((Schema) o).fields);
    }

    @Override
    public int hashCode() {
        // Consistent with equals, since both rest on the field list.
        return fields.hashCode();
    }

    @Override
    public String toString() {
        return toHumanString();
    }

    /**
     * A named, typed field of a schema.
     */
    public static class Field {

        private final String name;
        private final CompleteDataType type;

        public Field(String name, CompleteDataType type) {
            this.name = name;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public CompleteDataType getCompleteDataType() {
            return type;
        }

        @Override
        public boolean equals(Object o) {
            // Equal when both name and complete type match, so two int fields with different names
            // differ.
            return o instanceof Field && name.equals(((Field) o).name) && type.equals(((Field) o).type);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, type);
        }
    }
}
