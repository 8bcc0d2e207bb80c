/*
 * Serializes a bean with one Integer field through a fastjson config. Its Bean serializer hands
 * every Number-typed field to NullNumberFieldSerializer. The test checks a null count with and
 * without WriteNullNumberAsZero, and a set count.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.FieldSerializer;
import com.alibaba.fastjson.serializer.JavaBeanSerializer;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.FieldInfo;

public class NullNumberFieldSerializerTest {

	public static class Bean {
		private Integer count;

		public Integer getCount() {
			return count;
		}

		public void setCount(Integer count) {
			this.count = count;
		}
	}

	/**
	 * Builds a new config on each call, so every toJSONString starts from the same setup.
	 */
	private static SerializeConfig config() {
		SerializeConfig config = new SerializeConfig();
		config.put(Bean.class, new JavaBeanSerializer(Bean.class) {
			@Override
			public FieldSerializer createFieldSerializer(FieldInfo fieldInfo) {
				// Matches Integer, Long and any other Number subclass; all other fields keep the
				// default serializer.
				if (Number.class.isAssignableFrom(fieldInfo.getFieldClass())) {
					return new NullNumberFieldSerializer(fieldInfo);
				}
				return super.createFieldSerializer(fieldInfo);
			}
		});
		return config;
	}

	@Test
	public void nullNumberAsZeroOrNull() {
		Bean bean = new Bean();
		// Null is written as 0 only when WriteNullNumberAsZero joins WriteMapNullValue; with
		// WriteMapNullValue alone it stays null, and a set value prints as is.
		assertEquals("{\"count\":0}", JSON.toJSONString(bean, config(), SerializerFeature.WriteMapNullValue,
				SerializerFeature.WriteNullNumberAsZero));
		assertEquals("{\"count\":null}", JSON.toJSONString(bean, config(), SerializerFeature.WriteMapNullValue));
		bean.setCount(42);
		assertEquals("{\"count\":42}", JSON.toJSONString(bean, config()));
	}
}
