/*
 * Template function turning its first argument's string form into camel case with an upper-case
 * first letter; null stays null.
 */
package org.beetl.ext.fn;

import cn.hutool.core.util.StrUtil;

import org.beetl.core.Context;
import org.beetl.core.Function;

public class CamelCaseUpperFirst implements Function {


    @Override
    public Object call(Object[] params, Context context) {
        Object obj = params[0];
        if (obj == null) {
            return null;
        }

        String str = obj.toString();
        str = StrUtil.toCamelCase(str);
        return StrUtil.upperFirst(str);
    }

    /**
     * Prints that conversion for a sample name with a leading underscore.
     */
    public static void main(String[] args) {
        String str = "_id";
        str = StrUtil.toCamelCase(str);
        System.out.println(StrUtil.upperFirst(str));
    }
}
