package examples;

import com.alibaba.fastjson.annotation.JMIMG;

/** Reads JMIMG back by reflection from a field (default unit) and a method (DP). */
public class JmimgExample {

    @JMIMG
    int width;

    @JMIMG(JMIMG.Unit.DP)
    int height() {
        return 0;
    }

    public static void main(String[] args) throws Exception {
        JMIMG onField = JmimgExample.class.getDeclaredField("width").getAnnotation(JMIMG.class);
        JMIMG onMethod = JmimgExample.class.getDeclaredMethod("height").getAnnotation(JMIMG.class);
        System.out.println("width: " + onField.value());
        System.out.println("height(): " + onMethod.value());
    }
}
