/*
 * fastjson field serializer for numeric fields. It writes the field prefix, then either the
 * number's toString text as-is or, for null, a 0 when WriteNullNumberAsZero is enabled and a JSON
 * null when it is not. For example, 42 gives 42, and null with the feature on gives 0.
 */
package unnamed;

import com.alibaba.fastjson.serializer.FieldSerializer;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.SerializeWriter;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.FieldInfo;

public class NullNumberFieldSerializer extends FieldSerializer {

	public NullNumberFieldSerializer(FieldInfo fieldInfo) {
		super(fieldInfo);
	}

	@Override
	public void writeProperty(JSONSerializer serializer, Object propertyValue) throws Exception {
		SerializeWriter out = serializer.getWriter();
		this.writePrefix(serializer);
		if (propertyValue == null) {
			if (out.isEnabled(SerializerFeature.WriteNullNumberAsZero)) {
				out.write('0');
			} else {
				out.writeNull();
			}
			return;
		}
		out.append(propertyValue.toString());
	}

}
