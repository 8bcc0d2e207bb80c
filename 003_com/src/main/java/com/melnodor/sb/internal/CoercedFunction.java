/*
 * Wraps a function so that callers see the outer function type while each call runs the inner
 * function. The name, body, text form and environment come from the inner function, and the
 * argument schema and return type come from the outer one. apply builds a fresh tuple of the inner
 * argument schema, converts each argument into it, calls the inner function and converts the
 * result to the outer return type. The two transformer objects are only held, to be reported by
 * getInputCoercion, getOutputCoercion and getJSON.
 */
package com.melnodor.sb.internal;

import com.alibaba.fastjson.JSONObject;
import com.melnodor.sb.AbstractFunction;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

/**
 * A function seen under another function type: the arguments are coerced to the inner
 * function's types on the way in, and its result to the outer return type on the way out.
 */
public class CoercedFunction extends AbstractFunction {

    private final CompleteDataType.FunctionType outer;
    private final AbstractFunction inner;
    private final Object inTransformer;
    private final Object outTransformer;

    public CoercedFunction(CompleteDataType.FunctionType outer, AbstractFunction inner, Object inTransformer,
            Object outTransformer) {
        this.outer = outer;
        this.inner = inner;
        this.inTransformer = inTransformer;
        this.outTransformer = outTransformer;
    }

    @Override
    public String getName() {
        return inner.getName();
    }

    @Override
    public String getBody() {
        return inner.getBody();
    }

    @Override
    public String getStringRep() {
        return inner.getStringRep();
    }

    @Override
    public Schema getArgumentSchema() {
        return outer.getArgumentSchema();
    }

    @Override
    public CompleteDataType getReturnType() {
        return outer.getReturnType();
    }

    @Override
    public Tuple getEnvironmentBindings() {
        return inner.getEnvironmentBindings();
    }

    @Override
    public boolean isCoerced() {
        return true;
    }

    @Override
    public Object getInputCoercion() {
        return inTransformer;
    }

    @Override
    public Object getOutputCoercion() {
        return outTransformer;
    }

    /**
     * The type the wrapped function really has, rebuilt from its own argument schema and return
     * type, as opposed to the outer type this wrapper reports.
     */
    @Override
    public CompleteDataType getInnerType() {
        return CompleteDataType.forFunction(inner.getArgumentSchema(), inner.getReturnType());
    }

    /**
     * A new wrapper that shares the same outer type, inner function and transformers; none of them
     * is copied.
     */
    @Override
    public CoercedFunction clone() {
        return new CoercedFunction(outer, inner, inTransformer, outTransformer);
    }

    @Override
    public Object apply(Tuple arguments) throws StreamBaseException {
        // Arguments pair with inner fields by position: argument i is converted to the type of
        // inner field i, whatever the names of the outer fields.
        Schema innerSchema = inner.getArgumentSchema();
        Tuple innerArguments = innerSchema.createTuple();
        for (int i = 0; i < innerSchema.getFieldCount(); i++) {
            innerArguments.setField(i, innerSchema.getField(i).getCompleteDataType().convert(arguments.getField(i)));
        }
        return getReturnType().convert(inner.apply(innerArguments));
    }

    @Override
    public Object getJSON() {
        JSONObject json = new JSONObject(true);
        json.put("inner", inner.getJSON());
        json.put("innerType", SchemaJSONUtil.typeToJSON(getInnerType()));
        json.put("inTransformer", inTransformer);
        json.put("outTransformer", outTransformer);
        return json;
    }
}
