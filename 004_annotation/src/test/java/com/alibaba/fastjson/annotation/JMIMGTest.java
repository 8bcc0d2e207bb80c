/*
 * Reads JMIMG back through reflection: a bare annotation on a field gives PX, and an explicit DP
 * on a method gives DP.
 */
package com.alibaba.fastjson.annotation;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JMIMGTest {

    @JMIMG
    int field;

    @JMIMG(JMIMG.Unit.DP)
    void method() {
    }

    @Test
    public void unitsReadByReflection() throws Exception {
        assertEquals(JMIMG.Unit.PX, getClass().getDeclaredField("field").getAnnotation(JMIMG.class).value());
        assertEquals(JMIMG.Unit.DP, getClass().getDeclaredMethod("method").getAnnotation(JMIMG.class).value());
    }
}
