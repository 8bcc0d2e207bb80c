/*
 * Converts CompleteDataType and Schema to and from fastjson objects, recursing through list
 * element types, tuple schemas and function signatures. typeToJSON and schemaToJSON call each
 * other to write nested types, and typeFromJSON and schemaFromJSON call each other to read them.
 * Reading reports a non-object type, an unknown type name or a schema without a fields array as
 * StreamBaseException.
 */
package com.melnodor.sb.internal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;

import java.util.ArrayList;
import java.util.List;

/**
 * The JSON form of types and schemas. A type is {@code {"type":"int"}}, with
 * {@code "elementType"} for a list, {@code "schema"} for a tuple, and {@code "argumentSchema"} and
 * {@code "returnType"} for a function; a schema is {@code {"fields":[{"name":"a","type":{...}}]}}.
 */
public final class SchemaJSONUtil {

    private SchemaJSONUtil() {
    }

    public static JSONObject typeToJSON(CompleteDataType type) {
        // The ordered JSONObject keeps keys in insertion order, so "type" is written first and the
        // output is stable.
        JSONObject json = new JSONObject(true);
        json.put("type", type.getDataType().toString());
        if (type.getDataType() == DataType.LIST) {
            json.put("elementType", typeToJSON(type.getElementType()));
        } else if (type.getDataType() == DataType.TUPLE) {
            json.put("schema", schemaToJSON(type.getSchema()));
        } else if (type instanceof CompleteDataType.FunctionType) {
            json.put("argumentSchema", schemaToJSON(((CompleteDataType.FunctionType) type).getArgumentSchema()));
            json.put("returnType", typeToJSON(((CompleteDataType.FunctionType) type).getReturnType()));
        }
        return json;
    }

    public static JSONObject schemaToJSON(Schema schema) {
        JSONArray fields = new JSONArray();
        for (Schema.Field field : schema.getFields()) {
            JSONObject f = new JSONObject(true);
            f.put("name", field.getName());
            f.put("type", typeToJSON(field.getCompleteDataType()));
            fields.add(f);
        }
        JSONObject json = new JSONObject(true);
        json.put("fields", fields);
        return json;
    }

    public static CompleteDataType typeFromJSON(Object json) throws StreamBaseException {
        if (!(json instanceof JSONObject)) {
            throw new StreamBaseException("A type in JSON is an object, not " + json);
        }
        JSONObject obj = (JSONObject) json;
        DataType type;
        try {
            // An IllegalArgumentException from DataType.forName is rethrown as a
            // StreamBaseException that keeps its message and cause.
            type = DataType.forName(obj.getString("type"));
        } catch (IllegalArgumentException e) {
            throw new StreamBaseException(e.getMessage(), e);
        }
        // A list recurses on its elementType entry; a missing entry yields null, which fails the
        // object check at the top and throws.
        if (type == DataType.LIST) {
            return CompleteDataType.forList(typeFromJSON(obj.get("elementType")));
        } else if (type == DataType.TUPLE) {
            return CompleteDataType.forTuple(schemaFromJSON(obj.getJSONObject("schema")));
        } else if (type == DataType.FUNCTION) {
            return CompleteDataType.forFunction(schemaFromJSON(obj.getJSONObject("argumentSchema")),
                    typeFromJSON(obj.get("returnType")));
        }
        // Any other type name is taken as a simple type, and no further entries are read.
        return CompleteDataType.forSimpleType(type);
    }

    public static Schema schemaFromJSON(JSONObject json) throws StreamBaseException {
        // Rejects a null schema, which is what getJSONObject returns for a missing key, and one
        // whose fields entry is not an array.
        if (json == null || !(json.get("fields") instanceof JSONArray)) {
            throw new StreamBaseException("A schema in JSON has a \"fields\" array: " + json);
        }
        List<Schema.Field> fields = new ArrayList<Schema.Field>();
        for (Object f : json.getJSONArray("fields")) {
            // Each field must be a JSON object; any other element fails this cast with
            // ClassCastException rather than StreamBaseException.
            JSONObject field = (JSONObject) f;
            // Fields keep the order of the array, and each field's type is read recursively.
            fields.add(new Schema.Field(field.getString("name"), typeFromJSON(field.get("type"))));
        }
        return new Schema(fields.toArray(new Schema.Field[0]));
    }
}
