package com.melnodor.sb;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.SerializeWriter;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.melnodor.sb.internal.CoercedFunction;
import com.melnodor.sb.internal.SchemaJSONUtil;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;

import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

/**
 * Utility methods for JSON-ifying StreamBase {@link Tuple}s and
 * {@link Function}s.
 */
public final class TupleJSONUtil {
    
    /*
     * Default strictness used when JSON is converted without an explicit
     * strictness, for example when reading functions from JSON.
     */
     public static final boolean DEFAULT_STRICTNESS = true;
    
    /**
     * Static utility; no instances.
     */
    private TupleJSONUtil() {}

    /**
     * JSON-ification options used when generating JSON from StreamBase data.
     */
    public enum Options {
        /**
         * Prefer JSON objects (just like maps) over JSON arrays when
         * returning a tuple.
         * Only one of this option and {@link #PREFER_LIST} can be set.
         * 
         * Tuples, when transformed to JSON, will not include null fields
         * by default.
         */
        PREFER_MAP,
        
        /**
         * Prefer JSON arrays (just like lists) over JSON objects when
         * returning a tuple.
         * Only one of this option and {@link #PREFER_MAP} can be set.
         */
        PREFER_LIST,
        /**
         * Include null fields in JSON map.  The fields will have JSON key value
         * pairs with null values.
         */
        INCLUDE_NULL_FIELDS,
        /**
         * Use Timestamp.toMsecs() as the JSON field values for timestamps,
         * as opposed to the default String format.
         */
        TIMESTAMP_AS_LONG,
	/**
	 * Format the output JSON string using carriage returns and tabs so
	 * it is human-readable.
	 */
	PRETTY_FORMAT,
    }

    /**
     * A set of functions defining the operations that can be performed on
     * StreamBase field data that allow for JSON-ification.
     */
    private static class JSONFunctions implements DataType.Registry.Functor {
        /**
         * Transforms a tuple object into a JSON object.  Implementations handle
         * differences between JSON and StreamBase's type set whenever possible.
         * 
         * @param completeDataType
         *        Complete type information for this object. Used to acquire
         *        extra information such as element types, but in most cases we
         *        operate given the knowledge directly embedded in the
         *        implementation.
         * @param tupleObject
         *        Actual java object value read from StreamBase.
         * @param options
         *        various options from {@link Options} to control the conversion
         *        of StreamBase data to JSON.
         * @param timestampFormat
         *        Timestamp format for java SimpleDateFormat. An empty string will use StreamBase Timestamp.
         * @return A JSON object to {@link JSONSerializer#write(Object)}.
         */
        Object convertTupleToJson(CompleteDataType completeDataType,
                                  Object tupleObject,
                                  EnumSet<Options> options,
                                  String timestampFormat) throws StreamBaseException {
            // Default implementation simply returns the tupleObject itself.
            return tupleObject;
        }

        /**
         * Set the field value from the given JSON object.
         * The data type stored in the json object will often match the
         * field type exactly, but in some cases a cast needs to be performed,
         * such as between an integer and a long.
         * 
         * @param fieldName 
         *        Name of the tuple field. 
         * @param completeDataType
         *        Type descriptor for the field value  The element type 
         *        will be used to assign the correct type safe object when
         *        it was a List or Capture.
         * @param jsonObject
         *        This is normally the result of {@link JSON#parse(String)}.
         * @param strict
         *        Set to true to not allow some type changing conversions (e.g. int to string,
         *        string to int), set to false to allow such conversions.
         * @param timestampFormat
         *        Timestamp format for java SimpleDateFormat. An empty string will use StreamBase Timestamp.
         * @param numericTimestampsAsInterval
         *        Setting to true or false identifies whether or not numeric timestamps are
         *        to be interpreted as an interval as opposed to an absolute point in time.
         * @return The object that will be passed to the StreamBase field set call.
         * @throws StreamBaseException
         *         On any error encountered assigning the field value from the JSON
         *         object.
         */
        Object convertJsonToTuple(String fieldName,
                                  CompleteDataType completeDataType,
                                  Object jsonObject,
                                  boolean strict,
                                  String timestampFormat,
				  boolean numericTimestampsAsInterval) throws StreamBaseException {
            // Default implementation simply returns the jsonObject itself.
            return jsonObject;
        }
    }

    /**
     * Lookup of StreamBase types to their JSON set/get functions.
     */
    private static DataType.Registry<JSONFunctions> jsonFunctions = 
        new DataType.Registry<JSONFunctions>(new JSONFunctions(), DataType.BOOL);

    static {
        // Register JSON functions for all StreamBase types.
        jsonFunctions.register(DataType.DOUBLE, new JSONFunctions() {
            @Override Object convertTupleToJson(CompleteDataType completeDataType,
                                                Object tupleObject,
                                                EnumSet<Options> options,
                                                String timestampFormat) throws StreamBaseException {
                // These three values have no JSON number form, so they are written as strings that
                // carry their own quote characters. NaN needs isNaN, because NaN never compares
                // equal, not even to itself.
                if (Double.POSITIVE_INFINITY == (Double)tupleObject) {
                    return "\"Infinity\"";
                } else if (Double.NEGATIVE_INFINITY == (Double)tupleObject) {
                    return "\"-Infinity\"";
                } else if (Double.isNaN((Double)tupleObject)) {
                    return "\"NaN\"";
                }
                // Finite values are returned as the boxed Double.
                return super.convertTupleToJson(completeDataType, tupleObject, options, timestampFormat);
            }
            @Override Object convertJsonToTuple(String fieldName,
                                                CompleteDataType completeDataType,
                                                Object jsonObject,
                                                boolean strict,
                                                String timestampFormat,
                                                boolean numericTimestampsAsInterval) throws StreamBaseException {
                // The special values are matched as strings that include their own quote
                // characters, the same form the writer produces. They must be checked before
                // parsing, because Double.parseDouble rejects the quoted text.
                if ("\"Infinity\"".equals(jsonObject)) {
                    return Double.POSITIVE_INFINITY;
                } else if ("\"-Infinity\"".equals(jsonObject)) {
                    return Double.NEGATIVE_INFINITY;
                } else if ("\"NaN\"".equals(jsonObject)) {
                    return Double.NaN;
                }
                try {
                	// Any JSON number, integral or decimal, becomes a double; for example 5
                	// becomes 5.0.
                	if (jsonObject instanceof Number) {
                        return ((Number)jsonObject).doubleValue();
                    } else if (jsonObject instanceof String) {
                        // Double.parseDouble also accepts the unquoted words NaN, Infinity and
                        // -Infinity, and ignores surrounding whitespace.
                        return Double.parseDouble((String) jsonObject);
                	}
                } catch (NumberFormatException ex) {
                    throw new StreamBaseException(String.format(
                            "Field " + fieldName + ": Failed to convert \"%s\" to double",
                            jsonObject == null ? "null" : jsonObject.toString()),
                            ex);
                }
                // Any other value, such as a Boolean or a JSON object, is passed on unchanged.
                return super.convertJsonToTuple(fieldName,
                                                completeDataType,
                                                jsonObject,
                                                strict,
                                                timestampFormat,
						numericTimestampsAsInterval);
            } 
        });
        jsonFunctions.register(DataType.STRING, new JSONFunctions() {
            @Override Object convertTupleToJson(CompleteDataType completeDataType,
                                                Object tupleObject,
                                                EnumSet<Options> options,
                                                String timestampFormat) throws StreamBaseException {
                // Strings are returned unmodified and unescaped.
                return tupleObject;
            }
            @Override Object convertJsonToTuple(String fieldName,
                                                CompleteDataType completeDataType,
                                                Object jsonObject,
                                                boolean strict,
                                                String timestampFormat,
                                                boolean numericTimestampsAsInterval) throws StreamBaseException {
                // A JSON object or array given for a string field is converted to its JSON string.

                // Numbers are converted to strings with their own toString().
                if (jsonObject instanceof Number) {
                    return ((Number)jsonObject).toString();
                } else if (jsonObject instanceof JSONObject) {
                    return ((JSONObject) jsonObject).toJSONString();
                } else if (jsonObject instanceof JSONArray) {
                    return ((JSONArray) jsonObject).toJSONString();
                } else {
                    // Anything else, including Booleans, is returned unchanged.
                    return jsonObject;
                }
            }
        });
        jsonFunctions.register(DataType.BLOB, new JSONFunctions() {
            @Override Object convertTupleToJson(CompleteDataType completeDataType,
                                                Object tupleObject,
                                                EnumSet<Options> options,
                                                String timestampFormat) {
                // Blob bytes travel as a string in both directions.
                return ((ByteArrayView)tupleObject).asString();
            }
            @Override Object convertJsonToTuple(String fieldName,
                                                CompleteDataType completeDataType,
                                                Object jsonObject,
                                                boolean strict,
                                                String timestampFormat,
                                                boolean numericTimestampsAsInterval) throws StreamBaseException {
                // The string is turned back into bytes with String.getBytes, which uses the
                // platform default charset. A non-String value raises ClassCastException.
                return ByteArrayView.makeView(((String)jsonObject).getBytes());
            }
        });
        jsonFunctions.register(DataType.INT, new JSONFunctions() {
            @Override Object convertTupleToJson(CompleteDataType completeDataType,
                                                Object tupleObject,
                                                EnumSet<Options> options,
                                                String timestampFormat) {
                return ((Integer)tupleObject).intValue();
            }
            @Override Object convertJsonToTuple(String fieldName,
            		                            CompleteDataType completeDataType,
                                                Object jsonObject,
                                                boolean strict,
                                                String timestampFormat,
                                                boolean numericTimestampsAsInterval) throws StreamBaseException {
            	try {
            		// A String value is parsed as an int; numeric values are
            		// converted to an int below.
            		if (jsonObject instanceof String) {
            			// Integer.parseInt accepts only a plain decimal integer, so "5.0" or " 5"
            			// fails, and the error names the field.
            			return Integer.parseInt((String) jsonObject);
            		}
            	} catch (NumberFormatException ex) {
            		throw new StreamBaseException(String.format(
            				"Field " + fieldName + ": Failed to convert \"%s\" to int",
            				jsonObject == null ? "null" : jsonObject.toString()),
            				ex);
            	}

                // Unless strict, a decimal is truncated toward zero, so 5.9 becomes 5, and a value
                // outside the int range keeps only its low 32 bits, so 4294967297 becomes 1. A value
                // that is neither a String nor a Number raises ClassCastException, which
                // fromJsonObject wraps in a StreamBaseException.
                if (strict && ((Number)jsonObject).intValue() != ((Number)jsonObject).doubleValue()) {
                    throw new StreamBaseException(String.format(
                            "Field " + fieldName + ": Failed to convert \"%s\" to int", jsonObject));
                }
                return ((Number)jsonObject).intValue();
            }
        });
        jsonFunctions.register(DataType.LONG, new JSONFunctions() {
            @Override Object convertTupleToJson(CompleteDataType completeDataType,
                                                Object tupleObject,
                                                EnumSet<Options> options,
                                                String timestampFormat) {
                return ((Long)tupleObject).longValue();
            }
            @Override Object convertJsonToTuple(String fieldName,
            		                            CompleteDataType completeDataType,
                                                Object jsonObject,
                                                boolean strict,
                                                String timestampFormat,
                                                boolean numericTimestampsAsInterval) throws StreamBaseException {
            	try {
            		// A String value is parsed as a long; numeric values are
            		// converted to a long below.
            		if (jsonObject instanceof String) {
            			// Long.parseLong accepts only a plain decimal integer, so "5.0" fails
            			// here.
            			return Long.parseLong((String) jsonObject);
            		}
            	} catch (NumberFormatException ex) {
            		throw new StreamBaseException(String.format(
            				"Field " + fieldName + ": Failed to convert \"%s\" to long",
            				jsonObject == null ? "null" : jsonObject.toString()),
            				ex);
            	}

                // Unless strict, a decimal is truncated toward zero, so 5.9 becomes 5L.
                if (strict && ((Number)jsonObject).longValue() != ((Number)jsonObject).doubleValue()) {
                    throw new StreamBaseException(String.format(
                            "Field " + fieldName + ": Failed to convert \"%s\" to long", jsonObject));
                }
                return ((Number)jsonObject).longValue();
            }
        });
        jsonFunctions.register(DataType.TIMESTAMP, new JSONFunctions() {
            @Override Object convertTupleToJson(CompleteDataType completeDataType,
                                                Object tupleObject,
                                                EnumSet<Options> options,
                                                String timestampFormat) {
                // TIMESTAMP_AS_LONG takes precedence over any timestampFormat.
                if (options.contains(Options.TIMESTAMP_AS_LONG)) {
                    return ((Timestamp)tupleObject).toMsecs();
                } else if (Util.isEmpty(timestampFormat)) {
                   return tupleObject.toString();
                } else {
                   // A new SimpleDateFormat is built per call because its instances are not
                   // thread-safe. The pattern is applied in the JVM default time zone.
                   return new SimpleDateFormat(timestampFormat).format(((Timestamp)tupleObject).toDate());
                }
            }
            @Override Object convertJsonToTuple(String fieldName,
                                                CompleteDataType completeDataType,
                                                Object jsonObject,
                                                boolean strict,
                                                String timestampFormat,
                                                boolean numericTimestampsAsInterval) throws StreamBaseException {
                if (jsonObject instanceof Number) {
                    // Numeric values are either kept as an interval or taken as
                    // milliseconds for an absolute timestamp.
                    if (numericTimestampsAsInterval) {
                        return Timestamp.msecs(Timestamp.TIMESTAMP_INTERVAL, ((Number) jsonObject).longValue());
                    } else {
                        return Timestamp.msecs(Timestamp.TIMESTAMP_ABSOLUTE, ((Number) jsonObject).longValue());
                    }
                }
                if (jsonObject instanceof Timestamp) {
                    return jsonObject;
                }
                if (jsonObject instanceof String) {
                    // Surrounding whitespace is trimmed before either kind of parsing.
                    String timeString = jsonObject.toString().trim();
                    if (Util.isEmpty(timestampFormat)) {
                       return Timestamp.fromString(timeString);
                    } else {
                       try {
			   // SimpleDateFormat is lenient by default, so out-of-range parts such as month 13
			   // roll over instead of failing.
			   return Timestamp.msecs(Timestamp.TIMESTAMP_ABSOLUTE, new SimpleDateFormat(timestampFormat).parse(timeString).getTime());
                       } catch (ParseException e) {
                           throw new StreamBaseException(String.format("Unable to parse time %s with format %s for field %s", timeString, timestampFormat, fieldName));
                       }
                    }
                }

                // Booleans, JSON objects and JSON arrays end here.
                throw new StreamBaseException("Unrecognized value for Timestamp in field " + fieldName);
            }
        });
        jsonFunctions.register(DataType.TUPLE, new JSONFunctions() {
            @Override Object convertTupleToJson(CompleteDataType completeDataType,
                                                Object tupleObject,
                                                EnumSet<Options> options,
                                                String timestampFormat) throws StreamBaseException {
                return toJSONObject((Tuple)tupleObject, options, timestampFormat);
            }
            @Override Object convertJsonToTuple(String fieldName,
                                                CompleteDataType completeDataType,
                                                Object jsonObject,
                                                boolean strict,
                                                String timestampFormat,
                                                boolean numericTimestampsAsInterval) throws StreamBaseException {
                // In strict mode the nested tuple is always built, so setTuple throws for a scalar
                // value. In non-strict mode a scalar gives a null field instead. A JSON array is
                // read positionally into the nested schema.
                if (strict || (jsonObject instanceof JSON) || (jsonObject instanceof JSONArray)) {
                    Tuple tupleObject = completeDataType.getSchema().createTuple();
                    TupleJSONUtil.setTuple(tupleObject, jsonObject, strict, timestampFormat, numericTimestampsAsInterval);
                    return tupleObject;
                } else {
                    return null;
                }
            }
        });
        jsonFunctions.register(DataType.LIST, new JSONFunctions() {
            @Override Object convertTupleToJson(CompleteDataType completeDataType,
                                                Object tupleObject,
                                                EnumSet<Options> options,
                                                String timestampFormat) throws StreamBaseException {
                List<?> tList = (List<?>)tupleObject;
                JSONArray jList = new JSONArray();

                // The element converter is looked up once for the whole list. Null elements stay
                // null and are never passed to it, because element converters cast their input.
                JSONFunctions elemConvert = jsonFunctions.get(completeDataType.getElementType());
                for (Object o : tList) {
                    if (null == o) {
                        jList.add(null);
                    } else {
                        jList.add(elemConvert.convertTupleToJson(completeDataType.getElementType(), o, options, timestampFormat));
                    }
                }
                return jList;
            }
            @Override Object convertJsonToTuple(String fieldName,
                                                CompleteDataType completeDataType,
                                                Object jsonObject,
                                                boolean strict,
                                                String timestampFormat,
                                                boolean numericTimestampsAsInterval) throws StreamBaseException {
                // A missing type or element type yields null rather than an error.
                if (completeDataType == null || 
                    completeDataType.getElementType() == null) {
                    return null;
                }

                JSONFunctions elemConvert = jsonFunctions.get(completeDataType.getElementType());
                List<Object> tupleList = null;

                if (jsonObject instanceof List) {
                    List<?> jsonList = (List<?>)jsonObject;
                    tupleList = new ArrayList<Object>(jsonList.size());

                    // A List[Tuple] value may hold the fields of a single tuple
                    // instead of an array of JSON objects.
                    if (completeDataType.getElementType().getDataType() == DataType.TUPLE) {
                        // A List[Tuple] array is scanned for any non-null element that is neither
                        // a JSON object nor a JSON array. One such scalar means the whole array is
                        // read as the fields of a single tuple. For example, [1, "x"] for
                        // List[Tuple(a int, b string)] gives a one-element list holding a=1,
                        // b="x". By contrast, [{"a":1},{"a":2}] gives a list of two tuples.
                        boolean baseTypeFound = false;
                        for (Object o : jsonList) {
                            if (o != null && !(o instanceof JSONObject) && !(o instanceof JSONArray)) {
                                baseTypeFound = true;
                                break;
                            }
                        }
                        // this may look like List type as a tuple.  
                        // convert the entire list to one tuple.
                        if (baseTypeFound) {
                            tupleList.add(elemConvert.convertJsonToTuple(fieldName,
                                                                         completeDataType.getElementType(),
                                                                         jsonList,
                                                                         strict,
                                                                         timestampFormat,
					                                 numericTimestampsAsInterval));
                            // Returns early so the per-element loop below never sees scalars that
                            // belong to one tuple.
                            return tupleList;
                        }
                    }
                    for (Object o : jsonList) {
                        if (null == o) {
                            tupleList.add(null);
                        } else {
                            tupleList.add(elemConvert.convertJsonToTuple(fieldName,
                                                                         completeDataType.getElementType(),
                                                                         o,
                                                                         strict,
                                                                         timestampFormat,
					                                 numericTimestampsAsInterval));
                        }
                    }
                } else if (!strict && (jsonObject instanceof JSONObject)) {
                    // Only in non-strict mode is a lone JSON object wrapped as a one-element list.
                    // In strict mode an object, like any other non-array value, leaves tupleList
                    // null, and the field is set to null.
                    tupleList = new ArrayList<Object>(1);
                    tupleList.add(elemConvert.convertJsonToTuple(fieldName,
                                                                 completeDataType.getElementType(),
                                                                 jsonObject,
                                                                 strict,
                                                                 timestampFormat,
                                                                 numericTimestampsAsInterval));
                }
                return tupleList;
            }
        });
        jsonFunctions.register(DataType.CAPTURE, new JSONFunctions() {
            @Override Object convertTupleToJson(CompleteDataType completeDataType,
                                                Object tupleObject,
                                                EnumSet<Options> options,
                                                String timestampFormat) throws StreamBaseException {
                Tuple capt = (Tuple)tupleObject;
                JSONObject jsonCapt = new JSONObject(true);
                // The capture carries its schema as serialized XML next to its values, because the
                // reader rebuilds the tuple from this schema.
                jsonCapt.put("schema", Xml.serialize(capt.getSchema().as_xml()));
                jsonCapt.put("value", toJSONObject(capt, options, timestampFormat));
                return jsonCapt;
            }
            @Override Object convertJsonToTuple(String fieldName,
                                                CompleteDataType completeDataType,
                                                Object jsonObject,
                                                boolean strict,
                                                String timestampFormat,
                                                boolean numericTimestampsAsInterval) throws StreamBaseException {
                JSONObject obj = (JSONObject)jsonObject;
                // Checked only when assertions are enabled.
                assert obj.getString("schema") != null : obj;
                // The schema comes from the JSON, not from completeDataType.
                Schema s = new Schema(obj.getString("schema"));
                Tuple t = s.createTuple();

                TupleJSONUtil.setTuple(t, obj.get("value"), strict, timestampFormat, numericTimestampsAsInterval);
                return t;
            }
        });
        jsonFunctions.register(DataType.FUNCTION, new JSONFunctions() {
            @Override Object convertTupleToJson(CompleteDataType completeDataType,
                                                Object functionObject,
                                                EnumSet<Options> options,
                                                String timestampFormat) throws StreamBaseException {
                return ((AbstractFunction)functionObject).getJSON();
            }
            
            @Override
            Function convertJsonToTuple(String fieldName, final CompleteDataType completeDataType, final Object jsonObject, final boolean strict, final String timestampFormat, final boolean numericTimestampsAsInterval) throws StreamBaseException {
                // timestampFormat and numericTimestampsAsInterval are not passed on. The
                // environment tuple is read with the empty format, which selects the StreamBase
                // timestamp format.
                return readFunctionFromJSON(completeDataType, jsonObject, strict);
            }
        });

        // Must come after every register call above.
        jsonFunctions.finishedRegistering();
    }

    /**
     * Converts a JSON string to a newly created field object.
     * @see #jsonToFieldObject(CompleteDataType, String,String,String) to setting timestampFormat
     * for non default parsing of Timestamp using java SimpleDateFormat.
     */
    public static Object jsonToFieldObject(final CompleteDataType completeDataType,
                                           final String fieldName,
                                           final String jsonString)
    throws StreamBaseException {
        return jsonToFieldObject(completeDataType, fieldName, jsonString, "");
    }

    /**
     * Converts a JSON string to a newly created field object.
     *
     * Most types are mapped to the natural type in java or JSON.  For
     * these there is little concern for converting away from the field type.
     * For more expensive coercions, wherever possible the implementations
     * convert to the field type.  Strings representating functions are
     * returned as functions.
     * 
     * @param completeDataType
     *        Type of the object. It is needed when A new tumple, List or Function
     *        object is needed.
     * @param jsonString
     *        JSON string to set field with.
     * @param fieldName
     *        Name of the field. This parameter is used for error reporting
     *        when parsing and assigning the field.
     * @param timestampFormat
     *        Timestamp format for java SimpleDateFormat. An empty string will use StreamBase Timestamp.
     * @return New field object.
     * @throws StreamBaseException
     * @see #jsonToFieldObject(CompleteDataType, String, String, String)
     */
    public static Object jsonToFieldObject(final CompleteDataType completeDataType,
            final String fieldName,
            final String jsonString,
            final String timestampFormat)
            throws StreamBaseException {
        final Object jsonObject = parseJSONString(jsonString);

        // This entry point is always strict and always reads numeric timestamps as intervals.
        return jsonFunctions.get(completeDataType).
            convertJsonToTuple(
                    fieldName,
                    completeDataType,
                    jsonObject,
                    true, /* Strict */
                    timestampFormat,
                    true);
    }

    /**
     * Converts a JSON string to a newly created field object.
     * @see #jsonToFieldObject(com.melnodor.sb.Schema.Field, String,String) to setting timestampFormat
     * for non default parsing of Timestamp using java SimpleDateFormat.
     */
    public static Object jsonToFieldObject(final Schema.Field field,
                                           final String jsonString)
    throws StreamBaseException {
        return jsonToFieldObject(field,jsonString,"");
    }

    /**
     * Converts a JSON string to a newly created field object.
     *
     * Most types are mapped to the natural type in java or JSON.  For
     * these there is little concern for converting away from the field type.
     * For more expensive coercions, wherever possible the implementations
     * convert to the field type.  Strings representating functions are
     * returned as functions.
     * 
     * @param field
     * @param jsonString
     * @param timestampFormat
     *        Timestamp format for java SimpleDateFormat. An empty string will use StreamBase Timestamp.
     * @return New field object.
     * @throws StreamBaseException
     * @see #jsonToFieldObject(Field, String,String)
     */
    public static Object jsonToFieldObject(final Schema.Field field,
            final String jsonString,
            final String timestampFormat)
            throws StreamBaseException {
        final Object jsonObject = parseJSONString(jsonString);

        // Same rules as the CompleteDataType overload; the field supplies both the type and the
        // name used in error messages.
        return jsonFunctions.get(field)
        .convertJsonToTuple(field.getName(),
                field.getCompleteDataType(),
                jsonObject,
                true, /* Strict */
                timestampFormat,
                true);
    }

    /**
     * Converts a schema field object to a JSON string.
     * @see #fieldObjectToJsonString(com.melnodor.sb.Schema.Field, Object, EnumSet, String) for more
     * details and for non default string representation of timestamps.
     */

    public static String fieldObjectToJsonString(final Schema.Field f,
            final Object value,
            final EnumSet<Options> options)
            throws StreamBaseException {
        return fieldObjectToJsonString(f, value, options, "");
    }

    /**
     * Converts a schema field object to a JSON string.
     * @param f
     *        Input field object. It's type is used to assist the conversion.
     * @param value
     *        Value object to convert to JSON.
     * @param options
     *        Additional options.
     * @param timestampFormat
     *        Timestamp format using java SimpleDateFormat. An empty string will use StreamBase Timestamp.
     * @throws StreamBaseException
     * @see #jsonToFieldObject(Field, String)
     */
    public static String fieldObjectToJsonString(final Schema.Field f,
            final Object value,
            final EnumSet<Options> options,
            final String timestampFormat)
            throws StreamBaseException {
        final Object jsonObject = jsonFunctions.get(f)
        .convertTupleToJson(f.getCompleteDataType(), value, options, timestampFormat);

        // This returns the converted value's toString. A tuple or a list gives compact JSON text,
        // but a string field gives its raw text without quotes or escaping. PRETTY_FORMAT has no
        // effect on this path, because it never uses the configured SerializeWriter.
        return jsonObject.toString();
    }

    /**
     * Converts a typed object to a JSON string.
     *
     * @param cdt
     *        Complete data type of the object.  Used to assist the conversion
     *        as appropriate.  Normally, this is the complete data type of the field.
     * @param value
     *        Value object to convert to JSON.
     * @param options
     *        Additional options.
     * @throws StreamBaseException
     * @see #jsonToFieldObject(Field, String)
     */
    public static String typeObjectToJsonString(final CompleteDataType cdt,
            final Object value,
            final EnumSet<Options> options)
            throws StreamBaseException {
        return typeObjectToJsonString(cdt, value, options, "");
    }

    /**
     * Converts a typed object to a JSON string.
     *
     * @param cdt
     *        Complete data type of the object.  Used to assist the conversion
     *        as appropriate.  Normally, this is the complete data type of the field.
     * @param value
     *        Value object to convert to JSON.
     * @param options
     *        Additional options.
     * @param timestampFormat
     *        Timestamp format using java SimpleDateFormat. An empty string will use StreamBase Timestamp.
     * @throws StreamBaseException
     * @see #jsonToFieldObject(Field, String)
     */
    public static String typeObjectToJsonString(final CompleteDataType cdt,
                                                final Object value,
                                                final EnumSet<Options> options,
                                                final String timestampFormat)
            throws StreamBaseException {
        final Object jsonObject = jsonFunctions.get(cdt).convertTupleToJson(cdt, value, options, timestampFormat);

        // Same toString rules as fieldObjectToJsonString.
        return jsonObject.toString();
    }

    /**
     * Set the tuple values from the given JSON object using the default
     * StreamBase timestamp format.
     *
     * @see #setTuple(Tuple, Object, boolean, String) for more description details.
     */
    public static void setTuple(final Tuple tuple,
                                final Object jsonObject,
                                final boolean strict)
    throws StreamBaseException {
        setTuple(tuple, jsonObject, strict, "");
    }

    /**
     * Set the tuple values from the given JSON object 
     * (which is the result of a {@link #toJSONObject(Tuple, EnumSet)}).
     * 
     * @param tuple   The tuple is cleared before
     *                the values in the JSON are set.
     * @param jsonObject This will be a {@link JSONObject} or {@link JSONArray}.
     * @param strict   If true, fields which would lose information (such as precision)
     *                are not tolerated and raise an error.  If false, we allow
     *                values like '5.00' to be considered as a 5.
     * @param timestampFormat
     *        Timestamp format used for java SimpleDateFormat when parsing Timestamps.
     *        An empty string will use StreamBase Timestamp.
     * @throws StreamBaseException If a field set throws an exception or
     *         the jsonObject object is not recognized.
     *
     *  @see #setTuple(Tuple, Object, boolean, String, boolean) to set numericTimestampsAsInterval
     */
    public static void setTuple(final Tuple tuple,
                                final Object jsonObject,
                                final boolean strict,
                                final String timestampFormat)
    throws StreamBaseException {
        // Numeric timestamps default to intervals.
        setTuple(tuple, jsonObject, strict, timestampFormat, true);
    }

    /**
     * Set the tuple values from the given JSON object 
     * (which is the result of a {@link #toJSONObject(Tuple, EnumSet)}).
     *
     * @param tuple   The tuple is cleared before
     *                the values in the JSON are set.   
     * @param jsonObject This will be a {@link JSONObject} or {@link JSONArray}.
     * @param strict If true, fields which would lose information (such as
     *               precision) are not tolerated and raise an error.  If
     *               false, we allow values like '5.00' to be considered as a 5.
     * @param timestampFormat
     *               Timestamp format used for java SimpleDateFormat when parsing Timestamps.
     *               An empty string will use StreamBase Timestamp.
     * @param numericTimestampsAsInterval
     *               Identifies if numeric timestamps are to be interpreted as intervals
     *               as opposed to absolute points in time.
     * @throws StreamBaseException If a field set throws an exception or
     *                            the jsonObject object is not recognized.
     */
    public static void setTuple(final Tuple tuple,
                                final Object jsonObject,
                                final boolean strict,
                                final String timestampFormat,
                                final boolean numericTimestampsAsInterval)
    throws StreamBaseException {
        // Only a JSON object, read by field name, or a JSON array, read by position, is accepted.
        if (jsonObject instanceof JSONObject) {
            JSONObject jsonTuple = (JSONObject)jsonObject;
            fromJsonObject(tuple, jsonTuple, strict, timestampFormat, numericTimestampsAsInterval);
        } else if (jsonObject instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray)jsonObject;
            fromJsonArray(tuple, jsonArray, strict, timestampFormat, numericTimestampsAsInterval);
        } else {
            // A bare number or string returned by parseJSONString ends here.
            throw new StreamBaseException("Unexpected type for jsonObject: " + jsonObject.getClass().getName());
        }
    }

    /**
     * Handle json case where object is a tuple.
     * @param tuple The tuple to store results
     * @param jsonObject the json object to be converted to tuple
     * @param strict whether to use or ignore strict matching types conditions
     * @throws StreamBaseException
     */
    private static void fromJsonObject(final Tuple tuple,
                                       final JSONObject jsonObject,
                                       final boolean strict,
                                       final String timestampFormat,
				       final boolean numericTimestampsAsInterval)
    throws StreamBaseException {
        final Schema schema = tuple.getSchema();

        // always clear the tuple before setting fields from the JSON object.
        tuple.clear();
        
        // A field whose key is absent or holds JSON null stays null because of the clear above.
        // Keys are looked up by the unwrapped field name, the same form toJSONObjectImpl writes.
        for (final Schema.Field field : schema.getFields()) {
            Object jsonField = jsonObject.get(Util.unwrapExoticIdentifier(field.getName()));
            if (null != jsonField) {
                // we have a field from the tuple schema, so we can now run
                // the jsonFunction set on the given field and go.
                try {
                    tuple.setField(field, jsonFunctions.get(field)
                                           .convertJsonToTuple(field.getName(),
                                                               field.getCompleteDataType(),
                                                               jsonField,
                                                               strict,
                                                               timestampFormat,
                                                               numericTimestampsAsInterval));
                } catch (ClassCastException ex) {
                    // Converters cast their input, so a value of the wrong JSON kind surfaces as
                    // ClassCastException and is reported as a StreamBaseException.
                    throw new StreamBaseException(ex);
                }
            }
        }

        // Validation of fields specified in json object.
        if (strict) {
            // Unknown keys are checked only after every field has been set, so a failure leaves
            // the tuple partly filled. The TreeSet keeps the reported names sorted.
            TreeSet<String> unknownFields = new TreeSet<String>();
            for (final Object jsonKey : jsonObject.keySet()) {
                // A key is accepted if it matches a field name either as written or once wrapped,
                // mirroring the unwrapping done on read.
                if (schema.getFieldIndex(jsonKey.toString()) == -1 &&
                        schema.getFieldIndex(Util.wrapExoticIdentifier(jsonKey.toString())) == -1) {
                    unknownFields.add(jsonKey.toString());
                }
            }
            if (!unknownFields.isEmpty()) {
                StringBuilder err = new StringBuilder();
                err.append("Error setting tuple with schema ");
                err.append(schema.toHumanString());
                err.append(" from JSON string ");
                err.append(jsonObject.toString());
                err.append(". The following ");
                err.append(unknownFields.size() > 1 ? "fields do" : "field does");
                err.append(" not exist in the schema: ");
                err.append(Util.join(", ", unknownFields));
                throw new StreamBaseException(err.toString());
            }
        }
    }

    /**
     * Handle array case where JSON is a list.
     * @param tuple to store results
     * @param jsonArray to be converted to tuple
     * @param strict whether to use or ignore strict matching types conditions
     * @throws StreamBaseException
     */
    private static void fromJsonArray(final Tuple tuple,
                                      final JSONArray jsonArray,
                                      final boolean strict,
                                      final String timestampFormat,
				      final boolean numericTimestampsAsInterval)
    throws StreamBaseException {
        final Schema schema = tuple.getSchema();

        // In non-strict mode, schema (a, b, c) with [1, 2] sets a and b and leaves c null, while
        // [1, 2, 3, 4] drops the 4. Strict mode rejects both.
        if (jsonArray.size() != schema.getFieldCount()) {
            // in non-strict mode is ok if size mismatched, 
            // we'll go as far as we can.
            if (strict) {
                throw new StreamBaseException(MessageFormat.format(
                    "Error setting tuple with schema {0} from JSON string {1}. " +
                    "Tuple has {2} fields, JSON has {3} fields",
                    schema.toHumanString(),
                    jsonArray.toString(),
                    schema.getFieldCount(),
                    jsonArray.size()));
            }
        }

        // copy as much as we can
        int min = Math.min(jsonArray.size(), schema.getFieldCount());
        for (int i = 0; i < min; ++i) {
            Object jsonField = jsonArray.get(i);
            Schema.Field field = schema.getField(i);
            // JSON null is set explicitly because this path does not clear the tuple first.
            // Between this loop and the one below, every schema field is written.
            if (null == jsonField) {           
                tuple.setNull(field);
            } else {
                // we have a field from the tuple schema, so we can now run
                // the jsonFunction set on the given field and go.
                tuple.setField(field, jsonFunctions.get(field)
                                       .convertJsonToTuple(field.getName(),
                                                           field.getCompleteDataType(),
                                                           jsonField,
                                                           strict,
                                                           timestampFormat,
							   numericTimestampsAsInterval));
            }
        }

        // set any remaining fields to null if we got a smaller array.
        for (int i = min; i < schema.getFieldCount(); ++i) {
        	// Fields past the end of the array become null.
        	tuple.setNull(i);
        }
    }

    /**
     * Strictly sets the tuple from a JSON string, using the StreamBase
     * timestamp format.
     *
     * @see #setTupleFromJSON(Tuple, String, String)
     * @see #setTupleFromJSON(Tuple, String, String, boolean)
     *
     * @param tuple tuple object to store the results.
     * @param JSONString json string to be parsed into a tuple.
     * @throws StreamBaseException
     */
    public static void setTupleFromJSON(final Tuple tuple,
                                        final String JSONString)
    throws StreamBaseException {
        setTupleFromJSON(tuple, JSONString, "");
    }

    /**
     * This is a strict set, that assumes it was given a valid tuple string,
     * and is also persnickety about types, precision, and so on.
     *
     * @param tuple       The tuple to set from the parsed JSON.
     * @param JSONString  The tuple JSON string to parse.
     * @param timestampFormat
     *                    Timestamp format used for java SimpleDateFormat when parsing Timestamps.
     *                    An empty string will use StreamBase Timestamp.
     * @throws StreamBaseException
     * @see #setTuple(Tuple, Object, boolean)
     *
     * @see #setTupleFromJSON(Tuple, String, String, boolean) to set numericTimestampsAsInterval
     */
    public static void setTupleFromJSON(final Tuple tuple,
                                        final String JSONString,
                                        final String timestampFormat)
    throws StreamBaseException {
        // Strict, with numeric timestamps read as intervals.
        setTupleFromJSON(tuple, JSONString, timestampFormat, true);
    }

    /**
     * This is a strict set, that assumes it was given a valid tuple string,
     * and is also persnickety about types, precision, and so on.
     *
     * @param tuple       The tuple to set from the parsed JSON.
     * @param JSONString  The tuple JSON string to parse.
     * @param timestampFormat
     *                    Timestamp format used for java SimpleDateFormat when parsing Timestamps.
     *                    An empty string will use StreamBase Timestamp.
     * @param numericTimestampsAsInterval
     *                    Identifies if numeric timestamps are to be interpreted as intervals
     *                    as opposed to absolute points in time.
     * @throws StreamBaseException
     * @see #setTuple(Tuple, Object, boolean)
     */
    public static void setTupleFromJSON(final Tuple tuple,
                                        final String JSONString,
                                        final String timestampFormat,
                                        final boolean numericTimestampsAsInterval)
    throws StreamBaseException {
        // Strict: unknown keys and a wrong array length raise errors.
        setTuple(tuple, parseJSONString(JSONString), true, timestampFormat, numericTimestampsAsInterval);
    }

     /**
     * Non-strictly sets the tuple from a JSON string, using the StreamBase
     * timestamp format.
     *
     * @see #setTupleFromJSONLoose(com.melnodor.sb.Tuple, String, String)
     *
     * @param tuple tuple object to store the results.
     * @param JSONString json string to be parsed into a tuple.
     * @throws StreamBaseException
     */
    public static void setTupleFromJSONLoose(final Tuple tuple,
                                             final String JSONString)
    throws StreamBaseException {
        setTupleFromJSONLoose(tuple, JSONString, "");
    }

    /**
     * This is a non-strict set, that allow values like 5.00 to be coerced to
     * '5' in the tuple.
     *
     * @param tuple tuple object to store the results.
     * @param JSONString json string to be parsed into a tuple.
     * @param timestampFormat
     *              Timestamp format used for java SimpleDateFormat when parsing Timestamps.
     *              An empty string will use StreamBase Timestamp.
     * @throws StreamBaseException
     *
     * @see #setTupleFromJSONLoose(com.melnodor.sb.Tuple, String, String, boolean)
     */
    public static void setTupleFromJSONLoose(final Tuple tuple,
                                             final String JSONString,
                                             final String timestampFormat)
    throws StreamBaseException {
        setTupleFromJSONLoose(tuple, JSONString, timestampFormat, true);
    }

    /**
     * This is a non-strict set, that allow values like 5.00 to be coerced to
     * '5' in the tuple.
     *
     * @param tuple tuple object to store the results.
     * @param JSONString json string to be parsed into a tuple.
     * @param timestampFormat
     *              Timestamp format used for java SimpleDateFormat when parsing Timestamps.
     *              An empty string will use StreamBase Timestamp.
     * @param numericTimestampsAsInterval
     *              Identifies if numeric timestamps are to be interpreted as intervals
     *              as opposed to absolute points in time.
     * @throws StreamBaseException
     */
    public static void setTupleFromJSONLoose(final Tuple tuple,
                                             final String JSONString,
                                             final String timestampFormat,
                                             final boolean numericTimestampsAsInterval)
    throws StreamBaseException {
        // Non-strict: unknown keys are ignored, short or long arrays are accepted, and a lone
        // object may stand for a one-element List[Tuple].
        setTuple(tuple, parseJSONString(JSONString), false, timestampFormat, numericTimestampsAsInterval);
    }

    /**
     * Returns list of tuple objects defined by a json array of tuples.
     * If input json does not contain tuple array it will return a list
     * with a single tuple object.
     *
     * @param tupleSchema schema of the tuple to create.
     * @param JSONString json defining a single tuple or an array of tuples.
     * @return list of tuple objects.
     * @throws StreamBaseException
     */
    public static List<Tuple> getTuplesFromJSON(final Schema tupleSchema, final String JSONString)
            throws StreamBaseException {
        return getTuplesFromJSON(tupleSchema, JSONString, "");
    }

    /**
     * Returns list of tuple objects defined by a json array of tuples.
     * If input json does not contain tuple array it will return a list
     * with a single tuple object.
     *
     * @param tupleSchema schema of the tuple to create.
     * @param JSONString json defining a single tuple or an array of tuples.
     * @param timestampFormat
     *           java SimpleDateFormater can be used to set\parse input strings.
     *           Empty string, the default value, will make if compatible with StreamBase
     *           Timestamp format.
     * @return list of tuple objects.
     * @throws StreamBaseException
     */
    public static List<Tuple> getTuplesFromJSON(final Schema tupleSchema,
                                                final String JSONString,
                                                final String timestampFormat)
    throws StreamBaseException {
        List<Tuple> ret = new ArrayList<Tuple>();
        Object jsonObj = parseJSONString(JSONString);

        if (jsonObj instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray)jsonObj;
            for (int i = 0; i < jsonArray.size(); i++) {
                try {
                    Tuple tuple = tupleSchema.createTuple();
                    Object jsonTuple = jsonArray.get(i);
                    // Every array element is read strictly.
                    setTuple(tuple, jsonTuple, true, timestampFormat);
                    ret.add(tuple);                
                } catch (StreamBaseException e) {
                    // The position is 1-based, so a failure in the third element reads "parsing
                    // error in tuple 3". MessageFormat groups digits, so the thousandth tuple
                    // shows as 1,000. Tuples already built are dropped with the list.
                    throw new TypecheckException(MessageFormat.format(
                    "parsing error in tuple {0}: {1}", i + 1, e.getMessage()), e);
                }
            }
        } else {
            // A top-level object gives a one-element list, and a scalar fails inside setTuple.
            Tuple tuple = tupleSchema.createTuple();
            setTuple(tuple, jsonObj, true, timestampFormat);
            ret.add(tuple);
        }

        return ret;
    }

    public static Object parseJSONString(String json) throws StreamBaseException {
        Object jsonObject = null;

        try {
            jsonObject = JSON.parse(json);
            // JSON.parse returns null for the JSON text null, which is rejected here like
            // unparseable input. Scalars such as 5 or "x" come back as Integer or String.
            if (jsonObject == null) {
                final String message = MessageFormat.format("Error parsing json {0}", json); //$NON-NLS-1$
                throw new StreamBaseException(message);
            }
        } catch (JSONException e) {
            final String message = MessageFormat.format("Error parsing json {0}", json); //$NON-NLS-1$
            throw new StreamBaseException(message, e);
        }
    
        return jsonObject;
    }

    /**
     * Returns the tuple object in the form of a {@link JSONObject} 
     * or a {@link JSONArray}.
     * 
     * @param t tuple object to convert to JSON.
     * @param options Set of JSON-ification options.
     * @return The tuple in JSON form.  If no options were specified then this
     * will be a JSONObject.  If {@link Options#PREFER_LIST} was specified this
     * will return a JSONArray.
     */
     public static Object toJSONObject(final Tuple t, EnumSet<Options> options) {
    	 return toJSONObject(t,options,"");
     }

    /**
     * Returns the tuple object in the form of a {@link JSONObject}
     * or a {@link JSONArray}.
     *
     *
     * @param t tuple to convert to time string format.
     * @param options
     *     Options allowable for this operator. If empty then the default implies
     *     JSON map is preferred than the list. We are not allowed to specify both.
     * @param timestampFormat
     *           java SimpleDateFormater can be used to set\parse input strings.
     *           Empty string, the default value, will make if compatible with StreamBase
     *           Timestamp format.
     * @return JSONObject or JSONArray, the types of @{link JSON} that
     *     are created for objects that must be nested in the returned structure.
     */
     public static Object toJSONObject(final Tuple t, final EnumSet<Options> options, final String timestampFormat) {
         return toJSONObjectImpl(t, options, timestampFormat);
     }

    /**
     * Convert tuple to JSONObject or JSONArray reflecting tuple in JSON format.
     * @param t tuple to convert.
     * @param options
     *     Options allowable for this operator. If empty then the default implies
     *     JSON map is preferred than the list.
     * @param timestampFormat
     *           java SimpleDateFormater can be used to set\parse input strings.
     *           Empty string, the default value, will make if compatible with StreamBase
     *           Timestamp format.
     * @return JSONObject or JSONArray, the types of @{link JSON} that
     *     are created for objects that must be nested in the returned structure.
     * @throws java.lang.IllegalArgumentException if both {@link Options#PREFER_LIST} and
     *      {@link Options#PREFER_MAP} options are set.
     */
    private static JSON toJSONObjectImpl(
        final Tuple t, EnumSet<Options> options, String timestampFormat)
    {
        // With neither option set, the result is a map.
        if (options.contains(Options.PREFER_LIST) && options.contains(Options.PREFER_MAP)) {
            throw new IllegalArgumentException("PREFER_LIST and PREFER_MAP are mutually exclusive");
        }

        final boolean preferLists = options.contains(Options.PREFER_LIST);
	    final boolean includeNull = options.contains(Options.INCLUDE_NULL_FIELDS);
        final JSONArray list = preferLists? new JSONArray() : null;
        // JSONObject(true) keeps insertion order, so the keys follow the schema's field order.
        final JSONObject map = preferLists? null : new JSONObject(true);

        try {
            for (final Schema.Field field : t.getSchema().getFields()) {
                final JSONFunctions func = jsonFunctions.get(field);
                Object o = t.getField(field);

                // The list form always keeps nulls, so positions stay aligned with schema fields.
                if (preferLists) {
                    if (null != o) {
                        list.add(func.convertTupleToJson(field.getCompleteDataType(), o, options, timestampFormat));
                    } else {
                        list.add(null);
                    }
                } else {
                    // Names are written unwrapped, and fromJsonObject looks them up in the same
                    // form.
                    final String fieldName = Util.unwrapExoticIdentifier(field.getName());          	
                    if (null != o) {	
                        map.put(fieldName, func.convertTupleToJson(field.getCompleteDataType(), o, options, timestampFormat));
	            	} else if (includeNull) {
	                    map.put(fieldName, null);
	            	}
                }
            }
        }
        catch (StreamBaseException sbe) {
            // Wrapped because the public toJSONObject methods do not declare StreamBaseException.
            throw new RuntimeException(sbe);
         }
         return preferLists ? list : map;
    }

    public static String toJSONString(final Tuple t, EnumSet<Options> options) {
        return toJSONString(t, options, "");
    }
    
    public static String toJSONString(final Tuple t,EnumSet<Options> options, String timestampFormat ) {
       // PRETTY_FORMAT only takes effect through this writer.
       final SerializeWriter out = newTupleSerializeWriter(options);
       return toJSONStringImpl(t, options, out, timestampFormat);
    }

    private static SerializeWriter newTupleSerializeWriter() {
        // A null option set leaves pretty printing off.
        return newTupleSerializeWriter(null);
    }
    
    /**
     * Creates and return a {@link SerializeWriter} pre-configured for use in
     * rendering tuples using {@link #toJSONStringImpl(Tuple, EnumSet, SerializeWriter, String)}.
     * 
     * 
     * @param options Set of JSON-ification options.
     * @return SerializeWriter ready to render a full tuple.  The caller
     *         <em>must</em> {@link SerializeWriter#close()} this writer.
     */
    private static SerializeWriter newTupleSerializeWriter(EnumSet<Options> options) {
        final SerializeWriter out = new SerializeWriter();
        
        // Default behavior in writing maps is to omit null-valued fields.  We
        // configure the writer to render all fields and always render them
        // in the order declared by the Tuple's Schema.  In #toJSONObject(),
        // we clear out those null-valued fields if {@link Options#INCLUDE_NULL_FIELDS}
        // was not specified in the {@link Options} set.
        out.config(SerializerFeature.WriteMapNullValue, true);
        // The default behavior when the writer encounters a map is to sort
        // the fields by name as it writes them.
        out.config(SerializerFeature.SortField, false);
	// Null options are allowed.
	if (options != null && options.contains(Options.PRETTY_FORMAT)) out.config(SerializerFeature.PrettyFormat, true);
        return out;
    }


     /**
     * Helper method to actually outputs a JSON representation of the
     * {@link Tuple} <code>t</code> to the given {@link SerializeWriter}.
     *
     * @param t Tuple to convert to String.     
     * @param tupleOptions
     *            options used when operating on this tuple.
     * @param out SerializeWriter to render to.  It is closed by this method.
     * @return JSON serialized tuple found in the output writer.
     */
    private static String toJSONStringImpl(final Tuple t,
                                           final EnumSet<Options> tupleOptions,
                                           final SerializeWriter out,
                                           String timestampFormat) {
        try {
            final JSONSerializer serializer = new JSONSerializer(out);
            final JSON object = toJSONObjectImpl(t, tupleOptions, timestampFormat);

            serializer.write(object);
            // The text is read before the finally block closes the writer.
            return out.toString();
        }
        finally {
            // Notice the serializer is intenionally not closed since it has no resources.
            out.close();
        }
    }

     /**
     *
     * @param tuple      tuple to convert to JSON
     * @param timeStampFormat
     *            non-default java SimpleDateFormat string
     * @return JSON field format of tuple
     */
    public static String toJSONMapString(final Tuple tuple, final String timeStampFormat) {
        return toJSONString(tuple, EnumSet.of(Options.PREFER_MAP), timeStampFormat);
    }

    /**
     *
     * @param tuple      tuple to convert to JSON
     * @return JSON field format of tuple
     */
    public static String toJSONMapString(final Tuple tuple){
        // The map form omits null fields because INCLUDE_NULL_FIELDS is not set.
        return toJSONString(tuple, EnumSet.of(Options.PREFER_MAP));
    }

    /**
     *
     * @param tuple the tuple to convert to Json
     * @param timeStampFormat
     *            non-default java SimpleDateFormat string
     * @return json array corresponding to the tuple
     */
    public static String toJSONListString(final Tuple tuple, final String timeStampFormat){
        return toJSONString(tuple, EnumSet.of(Options.PREFER_LIST), timeStampFormat);
    }

    /**
     *
     * @param tuple the tuple to convert to JSON
     * @return json array corresponding to the tuple
      */
    public static String toJSONListString(final Tuple tuple){
        // The list form always includes nulls.
        return toJSONString(tuple, EnumSet.of(Options.PREFER_LIST));
    }

    /**
     * Converts a tuple object to a JSON object using single qoutes
     * instead of double qoutes.
     *
     * @see #toJSONMapString(com.melnodor.sb.Tuple)
     * @see #toJSONListString(com.melnodor.sb.Tuple)
     * @param tuple the tuple to convert to JSON
     * @return JSON object corresponding to the tuple
     */
    public static String toJSONMapStringSingleQuote(final Tuple tuple) {
        final SerializeWriter out = newTupleSerializeWriter();        
        // Set after the shared configuration, so the output is still compact and in schema order,
        // with single quotes around names and strings.
        out.config(SerializerFeature.UseSingleQuotes, true);
        return toJSONStringImpl(tuple, EnumSet.of(Options.PREFER_MAP), out, "");
    }

    /**
     * Converts a function object to a JSON string.
     */ 
    public static String functionToJSONString(final Function f, final EnumSet<Options> options) {
        try {
            // A throwaway field named "dummy" carries the function type so that the FUNCTION
            // converter is chosen. That converter returns f.getJSON(), so the name never appears
            // in the output.
            return fieldObjectToJsonString(new Schema.Field("dummy", CompleteDataType.forFunction(f.getArgumentSchema(), f.getReturnType())), f, options); 
        } catch (StreamBaseException sbe) {
            throw new RuntimeException(sbe);
        }
    }
    
    /**
     * Returns Json representation of a given jsonPath. 
     * 
     * @param json
     * @param jsonPath
     * @return JSON representation of a jsonPath
     */

    public static String jsonPath(final String json, final String jsonPath) {
        // Default option is to return a single object, 
        // ALWAYS_RETURN_LIST forces the returned object to always be a list
        Configuration conf = Configuration.defaultConfiguration().addOptions(Option.ALWAYS_RETURN_LIST);
        // With ALWAYS_RETURN_LIST the result is a JSON array even for a single match, for example
        // [5].
        JsonPath compiledPath = JsonPath.compile(jsonPath);
        List<String> ret = compiledPath.read(json, conf);      	
        return JSONObject.toJSONString(ret);
    }
    /**
     * Converts a function object to a JSON string. See
     * functionToJSONString(Function, EnumSet of Options)
     */
    public static String functionToJSONString(final Function f) {
        return functionToJSONString(f, EnumSet.of(Options.PREFER_MAP,
                Options.INCLUDE_NULL_FIELDS));
    }
    
    /**
     * Read in a function from a JSON object
     * 
     * @param cdt Function-type 
     * @param jsonObject a JSON object representing the function
     * @return the function read from the JSON object
     */
    public static Function readFunctionFromJSONCatchException(final CompleteDataType cdt, final Object jsonObject) {
        try {
            // This lets callers that cannot throw StreamBaseException read a function with
            // DEFAULT_STRICTNESS.
            return readFunctionFromJSON(cdt, jsonObject, DEFAULT_STRICTNESS);
        } catch (StreamBaseException e) {
            throw new RuntimeException(e);
        } 
    }

    /**
     * Convert a tuple collection to a JSON string. If the input collection size is more than 1, materialize a JSON array. Else, it will be a single JSON object.
     * @param tuples input tuple set.
     * @return the string of the tuple(s).
     */
    public static String toJSONString(final Collection<Tuple> tuples) {
        StringBuilder sb = new StringBuilder();
        // The shape depends on the count. No tuples give an empty string, one gives a bare object,
        // and two or more give an array such as [{"a":1},{"a":2}]. Callers must accept both
        // shapes.
        boolean isJsonArray = tuples.size() > 1;
        if (isJsonArray) {
            sb.append('[');
        }
        boolean firstDone = false;
        for (Tuple t: tuples) {
            if (firstDone) {
                sb.append(',');
            }
            sb.append(toJSONMapString(t));
            firstDone = true;
        }
        if (isJsonArray) {
            sb.append(']');
        }
        return sb.toString();
    }

    /**
     * See readFunctionFromJSON(CompleteDataType, Object, boolean, java.lang.String)
     */
    public static AbstractFunction readFunctionFromJSON(final CompleteDataType cdt, final Object jsonObject, final boolean strict) throws StreamBaseException {
       // The empty timestampFormat selects the StreamBase timestamp format for the environment
       // tuple.
       return readFunctionFromJSON(cdt, jsonObject, strict, "");
    }
       
    /**
	 * Create a function form a parsed JSON object
	 * @param cdt - An internal representation of the function objects type
	 * @param jsonObject - a JSON object representing the function
	 * @param strict - strictness used when setting the function environment tuple
	 * @param timestampFormat - Timestamp format used when setting the function environment tuple
	 * @return an instance of AbstractFunction type
	 * @throws StreamBaseException
	 */
	public static AbstractFunction readFunctionFromJSON(final CompleteDataType cdt, final Object jsonObject, final boolean strict, final String timestampFormat) throws StreamBaseException {
	    // cdt must be a function type; any other type raises ClassCastException here.
	    final CompleteDataType.FunctionType type = (CompleteDataType.FunctionType) cdt;

        if (!(jsonObject instanceof JSONObject)) {
        	throw new StreamBaseException("The format for functions is JSON object");
        }

        JSONObject obj = (JSONObject) jsonObject;

        // The keys are copied so that removing known keys below does not change the parsed object.
        HashSet<String> keys = new HashSet<String>(obj.keySet());
        // "inner" takes precedence, and the other keys of a coerced function are not checked.
        if (keys.contains("inner")) {
            return readCoercedFunctionFromJSON(type, obj);
        } else if (keys.contains("body") || keys.contains("function_definition")) {
            keys.remove("body");
            keys.remove("function_definition");
            keys.remove("environment");
            keys.remove("name");
            keys.remove("environmentSchema");
            // Only the listed keys may appear alongside body or function_definition. For example,
            // {"body":"...","extra":1} fails with "Unknown JSON attributes: [extra]".
            if (!keys.isEmpty()) {
            	throw new StreamBaseException("Unknown JSON attributes: " + keys.toString());
            }
            return readBasicFunctionFromJSON(type, obj, strict, timestampFormat);
        } else {
        	throw new StreamBaseException("JSON functions must have a body or definition");
        }   
	}

	private static AbstractFunction readCoercedFunctionFromJSON(final CompleteDataType.FunctionType functionType, final JSONObject obj) {
        try {
            Object inTransformer = obj.get("inTransformer");
            Object outTransformer = obj.get("outTransformer");
            CompleteDataType.FunctionType innerType = (CompleteDataType.FunctionType) SchemaJSONUtil.typeFromJSON(obj.get("innerType"));
            // The inner function is always read with DEFAULT_STRICTNESS, not the caller's
            // strictness. The transformers are passed through as raw JSON.
            AbstractFunction inner = readFunctionFromJSON(innerType, obj.get("inner"), DEFAULT_STRICTNESS);

            return new CoercedFunction(functionType, inner, inTransformer, outTransformer);
        } catch (StreamBaseException sbe) {
            // Failures surface as RuntimeException, even though readFunctionFromJSON declares
            // StreamBaseException.
            throw new RuntimeException(sbe);
        }
	}

    private static AbstractFunction readBasicFunctionFromJSON(
			final CompleteDataType.FunctionType functionType, final JSONObject obj, final boolean strict, final String timestampFormat) {
        try {
            Schema envSchema = SchemaUtil.EMPTY_SCHEMA;
            Tuple environment;
            Tuple env = null;
            // An environment also requires environmentSchema. The values are set into a tuple of
            // that schema, which is then frozen as read-only. Without an environment, the function
            // gets a tuple of the empty schema.
            if (obj.containsKey("environment")) {
                envSchema = SchemaJSONUtil.schemaFromJSON((JSONObject) obj.get("environmentSchema"));
                env = envSchema.createTuple();

                setTuple(env, obj.get("environment"), strict, timestampFormat);
                environment = env.createReadOnlyTuple();
            } else {
                environment = SchemaUtil.EMPTY_SCHEMA.createTuple();
            }

            final String name;
            if (obj.containsKey("name")) {
                name = obj.getString("name");
            } else {
                name = null;
            }

            // getString yields null for an absent key, and only one of these two keys is required
            // above, so either may be null here.
            final String stringRep = obj.getString("function_definition");
            final String body = obj.getString("body");
            return new BasicFunction(functionType, environment, stringRep, body, name);
        } catch (StreamBaseException sbe) {
        	// Wrapped as unchecked, so callers see a RuntimeException rather than a
        	// StreamBaseException.
        	throw new RuntimeException("Malformed JSON string for function", sbe);
        }
	}
}
