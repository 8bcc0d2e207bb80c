/*
 * Exercises conversion between tuples and JSON text in both directions. The shared schemas and the
 * builders inner and all supply fixtures, and the tests pin exact output strings and exception
 * messages. Serializing is covered with its option sets, parsing in strict and loose modes, whole
 * tuple lists, single field values, JSONPath queries, and functions written to JSON and read back.
 * Formatted timestamps depend on the default time zone, which the class-level setup sets to UTC
 * before any test runs.
 */
package com.melnodor.sb;

import static com.melnodor.sb.TupleJSONUtil.Options.INCLUDE_NULL_FIELDS;
import static com.melnodor.sb.TupleJSONUtil.Options.PREFER_LIST;
import static com.melnodor.sb.TupleJSONUtil.Options.PREFER_MAP;
import static com.melnodor.sb.TupleJSONUtil.Options.PRETTY_FORMAT;
import static com.melnodor.sb.TupleJSONUtil.Options.TIMESTAMP_AS_LONG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.melnodor.sb.internal.CoercedFunction;
import com.melnodor.sb.operator.TypecheckException;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;

public class TupleJSONUtilTest {

    /**
     * Field types shared by the schemas below; LONG is used only for the trailing field n and for
     * the widened function type.
     */
    static final CompleteDataType INT = CompleteDataType.forSimpleType(DataType.INT);
    static final CompleteDataType LONG = CompleteDataType.forSimpleType(DataType.LONG);
    static final Schema INNER = new Schema(new Schema.Field("x", INT));
    /**
     * Nine fields covering each kind the converter treats differently. The builder all sets fields
     * 0 to 7 only, so n stays null, which shows whether null fields are written.
     */
    static final Schema ALL = new Schema(
            new Schema.Field("i", INT),
            new Schema.Field("d", CompleteDataType.forSimpleType(DataType.DOUBLE)),
            new Schema.Field("s", CompleteDataType.forSimpleType(DataType.STRING)),
            new Schema.Field("ts", CompleteDataType.forSimpleType(DataType.TIMESTAMP)),
            new Schema.Field("bl", CompleteDataType.forSimpleType(DataType.BLOB)),
            new Schema.Field("t", CompleteDataType.forTuple(INNER)),
            new Schema.Field("li", CompleteDataType.forList(INT)),
            new Schema.Field("c", CompleteDataType.forSimpleType(DataType.CAPTURE)),
            new Schema.Field("n", LONG));
    /**
     * Two int fields, used for the strict and loose parsing cases and as the argument schema of
     * the test function.
     */
    static final Schema AB = new Schema(new Schema.Field("a", INT), new Schema.Field("b", INT));

    @BeforeClass
    public static void utc() {
        // The time zone is process-wide state. Without UTC, the 86400000 ms timestamp would format
        // as a different wall-clock time and the string comparisons would fail.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    static Tuple inner(int x) {
        Tuple t = INNER.createTuple();
        t.setField(0, x);
        return t;
    }

    /**
     * Only d varies between calls, so the round-trip test can feed NaN and the infinities through
     * an otherwise fixed tuple.
     */
    static Tuple all(double d) {
        Tuple t = ALL.createTuple();
        t.setField(0, 5);
        t.setField(1, d);
        t.setField(2, "hi");
        // 86400000 ms is exactly one day after the epoch, so in UTC it formats as 1970-01-02
        // 00:00:00.000+0000, and it appears as the bare number when TIMESTAMP_AS_LONG is set.
        t.setField(3, Timestamp.msecs(Timestamp.TIMESTAMP_ABSOLUTE, 86400000L));
        t.setField(4, ByteArrayView.makeView("ab".getBytes()));
        t.setField(5, inner(7));
        // The null in the middle checks that list elements keep their position and are written as
        // JSON null rather than dropped.
        t.setField(6, Arrays.asList(1, null, 3));
        // The capture field holds an INNER tuple and is written as an object with a schema member,
        // which carries the schema XML as a JSON string, and a value member.
        t.setField(7, inner(8));
        return t;
    }

    /**
     * The inner schema's XML, already escaped as a JSON string literal, so it can be spliced
     * directly into the expected output.
     */
    static final String CAPTURE_SCHEMA = "\"<?xml version=\\\"1.0\\\" encoding=\\\"UTF-8\\\"?><schema>\\n"
            + "    <field name=\\\"x\\\" type=\\\"int\\\"/>\\n</schema>\\n\"";

    @Test
    public void tupleToJSON() {
        Tuple t = all(1.5);
        // With default options a map is written, the timestamp is formatted and the null field n
        // is left out. The list form below keeps n as a trailing null so that positions stay
        // aligned.
        assertEquals("{\"i\":5,\"d\":1.5,\"s\":\"hi\",\"ts\":\"1970-01-02 00:00:00.000+0000\",\"bl\":\"ab\","
                + "\"t\":{\"x\":7},\"li\":[1,null,3],\"c\":{\"schema\":" + CAPTURE_SCHEMA + ",\"value\":{\"x\":8}}}",
                TupleJSONUtil.toJSONMapString(t));
        assertEquals("[5,1.5,\"hi\",86400000,\"ab\",[7],[1,null,3],{\"schema\":" + CAPTURE_SCHEMA
                + ",\"value\":[8]},null]", TupleJSONUtil.toJSONString(t, EnumSet.of(PREFER_LIST, TIMESTAMP_AS_LONG)));
        // INCLUDE_NULL_FIELDS adds n as null at the end of the map, and a custom pattern changes
        // only the timestamp's text.
        assertTrue(TupleJSONUtil.toJSONString(t, EnumSet.of(PREFER_MAP, INCLUDE_NULL_FIELDS), "yyyy/MM/dd")
                .endsWith(",\"n\":null}"));
        assertTrue(TupleJSONUtil.toJSONString(t, EnumSet.of(PREFER_MAP), "yyyy/MM/dd").contains("\"ts\":\"1970/01/02\""));
        // PRETTY_FORMAT puts each member on its own line with a tab indent.
        assertEquals("{\n\t\"x\":7\n}", TupleJSONUtil.toJSONString(inner(7), EnumSet.of(PRETTY_FORMAT)));
        assertEquals("{'x':7}", TupleJSONUtil.toJSONMapStringSingleQuote(inner(7)));
        assertEquals("[7]", TupleJSONUtil.toJSONListString(inner(7)));
        // A list of two tuples becomes a JSON array, but a single-element list becomes the bare
        // object with no array around it.
        assertEquals("[{\"x\":1},{\"x\":2}]", TupleJSONUtil.toJSONString(Arrays.asList(inner(1), inner(2))));
        assertEquals("{\"x\":1}", TupleJSONUtil.toJSONString(Arrays.asList(inner(1))));
        // A NaN or infinite double is written as a JSON string whose content is the quoted word,
        // not as a JSON number.
        assertTrue(TupleJSONUtil.toJSONMapString(all(Double.NaN)).contains("\"d\":\"\\\"NaN\\\"\""));
        assertTrue(TupleJSONUtil.toJSONMapString(all(Double.NEGATIVE_INFINITY)).contains("\"d\":\"\\\"-Infinity\\\"\""));
        try {
            // Asking for both list and map output is contradictory and is rejected with
            // IllegalArgumentException.
            TupleJSONUtil.toJSONString(t, EnumSet.of(PREFER_LIST, PREFER_MAP));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void jsonToTupleRoundTrips() throws Exception {
        // 2.25, NaN and infinity together check that ordinary and non-finite doubles survive both
        // the map form and the list form.
        for (double d : new double[] { 2.25, Double.NaN, Double.POSITIVE_INFINITY }) {
            Tuple t = all(d);
            Tuple back = ALL.createTuple();
            // The same target tuple is filled twice, so the second assertion also shows that the
            // list form overwrites whatever the map form set.
            TupleJSONUtil.setTupleFromJSON(back, TupleJSONUtil.toJSONMapString(t));
            assertEquals(t, back);
            TupleJSONUtil.setTupleFromJSON(back, TupleJSONUtil.toJSONListString(t));
            assertEquals(t, back);
        }
        Tuple t = ALL.createTuple();
        // A bare number for a timestamp field is read here as an interval timestamp of 1500 ms,
        // and the string "12" is converted to the int 12.
        TupleJSONUtil.setTupleFromJSON(t, "{\"ts\":1500,\"i\":\"12\"}");
        assertEquals(Timestamp.msecs(Timestamp.TIMESTAMP_INTERVAL, 1500), t.getField(ALL.getField(3)));
        assertEquals(12, t.getField(ALL.getField(0)));
        // With these extra arguments, the same number becomes an absolute timestamp. Field i, set
        // to 12 by the previous call but absent from this JSON, comes back null, so fields missing
        // from the JSON are cleared.
        TupleJSONUtil.setTupleFromJSON(t, "{\"ts\":1500}", "", false);
        assertEquals(Timestamp.msecs(Timestamp.TIMESTAMP_ABSOLUTE, 1500), t.getField(ALL.getField(3)));
        assertNull(t.getField(ALL.getField(0)));
        // A numeric or formatted timestamp read as a field object is a Timestamp, as setField expects.
        assertEquals(Timestamp.msecs(Timestamp.TIMESTAMP_INTERVAL, 1500), TupleJSONUtil.jsonToFieldObject(ALL.getField(3), "1500"));
        assertEquals(Timestamp.msecs(Timestamp.TIMESTAMP_ABSOLUTE, 86400000L),
                TupleJSONUtil.jsonToFieldObject(ALL.getField(3), "\"1970/01/02\"", "yyyy/MM/dd"));
    }

    @Test
    public void strictAndLooseSetting() throws Exception {
        Tuple t = AB.createTuple();
        try {
            // Strict setting lists every unknown name (y, z) after the schema and the JSON text,
            // instead of stopping at the first one.
            TupleJSONUtil.setTupleFromJSON(t, "{\"a\":1,\"y\":3,\"z\":2}");
            fail();
        } catch (StreamBaseException e) {
            assertEquals("Error setting tuple with schema (a int, b int) from JSON string {\"a\":1,\"y\":3,\"z\":2}. "
                    + "The following fields do not exist in the schema: y, z", e.getMessage());
        }
        try {
            // A JSON array must have exactly one element per field: 2 fields against 1 element
            // fails.
            TupleJSONUtil.setTupleFromJSON(t, "[1]");
            fail();
        } catch (StreamBaseException e) {
            assertEquals("Error setting tuple with schema (a int, b int) from JSON string [1]. "
                    + "Tuple has 2 fields, JSON has 1 fields", e.getMessage());
        }
        try {
            // A value of the wrong type is reported with the field name and the offending JSON
            // text.
            TupleJSONUtil.setTupleFromJSON(t, "{\"a\":\"x\"}");
            fail();
        } catch (StreamBaseException e) {
            assertEquals("Field a: Failed to convert \"x\" to int", e.getMessage());
        }
        // Loose setting drops the surplus third element, so a=1 and b=2.
        TupleJSONUtil.setTupleFromJSONLoose(t, "[1,2,3]");
        assertEquals(Arrays.asList(1, 2), Arrays.asList(t.getField(0), t.getField(1)));
        // Loose setting ignores the unknown z and still clears a, which is absent from the object,
        // to null.
        TupleJSONUtil.setTupleFromJSONLoose(t, "{\"b\":4,\"z\":2}");
        assertEquals(Arrays.asList(null, 4), Arrays.asList(t.getField(0), t.getField(1)));
    }

    @Test
    public void manyTuplesFromJSON() throws Exception {
        // Array elements may mix object and array forms. The second element [2,3] gives b=3.
        List<Tuple> tuples = TupleJSONUtil.getTuplesFromJSON(AB, "[{\"a\":1},[2,3]]");
        assertEquals(2, tuples.size());
        assertEquals(3, tuples.get(1).getField(1));
        // A lone object, not wrapped in an array, yields a list of one tuple.
        assertEquals(1, TupleJSONUtil.getTuplesFromJSON(AB, "{\"a\":1}").size());
        try {
            // The failure of one element is wrapped in a TypecheckException that names it by its
            // 1-based position, here tuple 2.
            TupleJSONUtil.getTuplesFromJSON(AB, "[{\"a\":1},{\"q\":1}]");
            fail();
        } catch (TypecheckException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("parsing error in tuple 2: Error setting tuple"));
        }
    }

    @Test
    public void fieldObjectsAndParsing() throws Exception {
        Schema.Field li = ALL.getField(6);
        assertEquals(Arrays.asList(1, 2), TupleJSONUtil.jsonToFieldObject(li, "[1,2]"));
        // A whole tuple can be converted from JSON given only a tuple type, not a schema field.
        assertEquals(inner(3), TupleJSONUtil.jsonToFieldObject(CompleteDataType.forTuple(INNER), "x", "{\"x\":3}"));
        assertEquals("[1,2]", TupleJSONUtil.fieldObjectToJsonString(li, Arrays.asList(1, 2), EnumSet.noneOf(TupleJSONUtil.Options.class)));
        assertEquals("{\"x\":3}", TupleJSONUtil.typeObjectToJsonString(CompleteDataType.forTuple(INNER), inner(3),
                EnumSet.of(PREFER_MAP)));
        // Both malformed text and the literal null are refused with the same message.
        for (String bad : new String[] { "{oops", "null" }) {
            try {
                TupleJSONUtil.parseJSONString(bad);
                fail(bad);
            } catch (StreamBaseException e) {
                assertEquals("Error parsing json " + bad, e.getMessage());
            }
        }
        // The wildcard collects b from each array element, giving [1,2].
        assertEquals("[1,2]", TupleJSONUtil.jsonPath("{\"a\":[{\"b\":1},{\"b\":2}]}", "$.a[*].b"));
    }

    /**
     * A function of (a int, b int) returning int with body a + b + k, where the environment binds
     * k to 10.
     */
    static BasicFunction add() {
        Schema envSchema = new Schema(new Schema.Field("k", INT));
        Tuple env = envSchema.createTuple();
        env.setField(0, 10);
        return new BasicFunction(CompleteDataType.forFunction(AB, INT), env.createReadOnlyTuple(),
                AbstractFunction.buildFunctionRep("add", AB, "int", "a + b + k"), "a + b + k", "add");
    }

    @Test
    public void functionsRoundTripAndApply() throws Exception {
        BasicFunction f = add();
        assertEquals("function add (a int, b int)-> int { a + b + k }", f.getStringRep());
        // The function is written as JSON, parsed by fastjson, and read back against the same
        // function type.
        AbstractFunction back = TupleJSONUtil.readFunctionFromJSON(CompleteDataType.forFunction(AB, INT),
                JSON.parse(TupleJSONUtil.functionToJSONString(f)), true);
        assertEquals(f, back);
        assertEquals(f.hashCode(), back.hashCode());
        // Built from the string form with a null body, this copy still equals f and hashes the
        // same way, so in this case equality does not rest on the body argument.
        BasicFunction repOnly = new BasicFunction(CompleteDataType.forFunction(AB, INT), f.getEnvironmentBindings(),
                f.getStringRep(), null, "add");
        assertEquals(f, repOnly);
        assertEquals(f.hashCode(), repOnly.hashCode());
        // 1 + 2 + the bound k of 10 gives 13.
        assertEquals(13, back.apply(1, 2));
        try {
            // The argument count is checked against the schema before the body is evaluated.
            back.apply(1);
            fail();
        } catch (StreamBaseException e) {
            assertEquals("Expected 2 arguments, got 1", e.getMessage());
        }

        Schema longs = new Schema(new Schema.Field("a", LONG), new Schema.Field("b", LONG));
        CompleteDataType.FunctionType outer = CompleteDataType.forFunction(longs, LONG);
        // Wraps the int function in a type with long arguments and a long result. The two strings
        // are passed through as given.
        CoercedFunction coerced = new CoercedFunction(outer, f, "widen", "narrow");
        AbstractFunction coercedBack = TupleJSONUtil.readFunctionFromJSON(outer,
                JSON.parse(TupleJSONUtil.functionToJSONString(coerced)), true);
        assertEquals(coerced, coercedBack);
        assertEquals(f.getInnerType(), coercedBack.getInnerType());
        // Long arguments 1 and 2 reach the inner function and come back as the long 13.
        assertEquals(13L, coercedBack.apply(1L, 2L));
    }

    @Test
    public void readFunctionRefusals() throws Exception {
        CompleteDataType.FunctionType type = CompleteDataType.forFunction(AB, INT);
        // Each row pairs JSON input with the expected refusal: not an object, an unrecognized
        // attribute, and neither a body nor a definition.
        String[][] cases = {
            { "[1]", "The format for functions is JSON object" },
            { "{\"body\":\"a\",\"extra\":1}", "Unknown JSON attributes: [extra]" },
            { "{\"name\":\"f\"}", "JSON functions must have a body or definition" },
        };
        for (String[] c : cases) {
            try {
                TupleJSONUtil.readFunctionFromJSON(type, JSON.parse(c[0]), true);
                fail(c[0]);
            } catch (StreamBaseException e) {
                assertEquals(c[1], e.getMessage());
            }
        }
        // A definition alone is accepted when reading, but the resulting function cannot be
        // applied.
        AbstractFunction noBody = TupleJSONUtil.readFunctionFromJSON(type,
                JSON.parse("{\"function_definition\":\"function (a int, b int)-> int { a }\"}"), true);
        try {
            noBody.apply(1, 2);
            fail();
        } catch (StreamBaseException expected) {
        }
    }
}
