package com.melnodor.sb;

import com.alibaba.fastjson.JSONObject;
import com.melnodor.sb.internal.SchemaJSONUtil;

import java.util.EnumSet;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.MapContext;

/**
 * A function given by its body, with the bindings of its environment tuple.
 */
public class BasicFunction extends AbstractFunction {

    /**
     * Evaluates bodies. Apache Commons JEXL stands in for the SDK's own expression engine, which
     * is not part of this project.
     */
    private static final JexlEngine JEXL = new JexlBuilder().create();

    private final CompleteDataType.FunctionType type;
    private final Tuple environment;
    private final String stringRep;
    private final String body;
    private final String name;

    public BasicFunction(CompleteDataType.FunctionType type, Tuple environment, String stringRep, String body,
            String name) {
        this.type = type;
        this.environment = environment == null ? SchemaUtil.EMPTY_SCHEMA.createTuple() : environment;
        this.stringRep = stringRep;
        this.body = body;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getBody() {
        return body;
    }

    @Override
    public String getStringRep() {
        return stringRep;
    }

    @Override
    public Schema getArgumentSchema() {
        return type.getArgumentSchema();
    }

    @Override
    public CompleteDataType getReturnType() {
        return type.getReturnType();
    }

    @Override
    public Tuple getEnvironmentBindings() {
        return environment;
    }

    @Override
    public boolean isCoerced() {
        return false;
    }

    @Override
    public Object getInputCoercion() {
        return null;
    }

    @Override
    public Object getOutputCoercion() {
        return null;
    }

    @Override
    public CompleteDataType getInnerType() {
        return type;
    }

    @Override
    public BasicFunction clone() {
        return new BasicFunction(type, environment, stringRep, body, name);
    }

    /**
     * Evaluates the body with the environment bindings and the arguments bound by field name (an
     * argument hides a binding of the same name), and returns the value as the return type.
     * JEXL stands in for the SDK's expression engine here.
     */
    @Override
    public Object apply(Tuple arguments) throws StreamBaseException {
        if (body == null) {
            throw new StreamBaseException("Function " + stringRep + " has no body to evaluate");
        }
        MapContext context = new MapContext();
        for (Tuple bindings : new Tuple[] { environment, arguments }) {
            for (Schema.Field field : bindings.getSchema().getFields()) {
                context.set(field.getName(), bindings.getField(field));
            }
        }
        try {
            return getReturnType().convert(JEXL.createExpression(body).evaluate(context));
        } catch (JexlException e) {
            throw new StreamBaseException("Cannot evaluate " + body, e);
        }
    }

    @Override
    public Object getJSON() {
        JSONObject json = new JSONObject(true);
        if (body != null) {
            json.put("body", body);
        }
        if (stringRep != null) {
            json.put("function_definition", stringRep);
        }
        if (name != null) {
            json.put("name", name);
        }
        if (environment.getSchema().getFieldCount() > 0) {
            json.put("environment", TupleJSONUtil.toJSONObject(environment, EnumSet.of(TupleJSONUtil.Options.PREFER_MAP)));
            json.put("environmentSchema", SchemaJSONUtil.schemaToJSON(environment.getSchema()));
        }
        return json;
    }
}
