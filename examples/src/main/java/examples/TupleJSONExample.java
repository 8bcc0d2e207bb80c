/*
 * Builds a three-field Schema from XML, fills a Tuple and prints its JSON in both map and list
 * form. It then reads the list form back into a fresh tuple of the same schema and compares the
 * two. A two-argument add function is also written to JSON, read back with its function type and
 * applied.
 */
package examples;

import com.alibaba.fastjson.JSON;
import com.melnodor.sb.AbstractFunction;
import com.melnodor.sb.BasicFunction;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleJSONUtil;

import java.util.Arrays;

/**
 * A Schema from its XML, a Tuple filled, its JSON as map and as list, read back; then a function
 * written as JSON, read back and applied.
 */
public class TupleJSONExample {

    public static void main(String[] args) throws Exception {
        Schema schema = new Schema("<schema><field name='name' type='string'/><field name='count' type='int'/>"
                + "<field name='tags' type='list'><element-type type='string'/></field></schema>");
        Tuple tuple = schema.createTuple();
        // Fields are set by position: 0 is name, 1 is count and 2 is the tags list of strings.
        tuple.setField(0, "pen");
        tuple.setField(1, 3);
        tuple.setField(2, Arrays.asList("blue", "cheap"));
        String map = TupleJSONUtil.toJSONMapString(tuple);
        String list = TupleJSONUtil.toJSONListString(tuple);
        System.out.println("schema " + schema.toHumanString());
        System.out.println("as map:  " + map);
        System.out.println("as list: " + list);
        Tuple back = schema.createTuple();
        // The list form has only positions, so it is read into a tuple made from the same schema
        // to keep the field order.
        TupleJSONUtil.setTupleFromJSON(back, list);
        System.out.println("read back equal: " + back.equals(tuple));

        Schema arguments = new Schema("<schema><field name='a' type='int'/><field name='b' type='int'/></schema>");
        // The function takes both int arguments and returns the type of field a, which is int.
        CompleteDataType.FunctionType type = CompleteDataType.forFunction(arguments, arguments.getField(0).getCompleteDataType());
        BasicFunction add = new BasicFunction(type, null,
                AbstractFunction.buildFunctionRep("add", arguments, "int", "a + b"), "a + b", "add");
        String json = TupleJSONUtil.functionToJSONString(add);
        System.out.println("function: " + json);
        AbstractFunction read = TupleJSONUtil.readFunctionFromJSON(type, JSON.parse(json), true);
        // Applying the function read back to 2 and 3 runs "a + b".
        System.out.println("add(2, 3) = " + read.apply(2, 3));
    }
}
