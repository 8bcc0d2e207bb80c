/*
 * Renders one template through a Beetl GroupTemplate with CamelCaseUpperFirst registered as
 * upperCamel, covering an underscored name, a null binding and a leading underscore.
 */
package org.beetl.ext.fn;

import static org.junit.Assert.assertEquals;

import org.beetl.core.Configuration;
import org.beetl.core.GroupTemplate;
import org.beetl.core.Template;
import org.beetl.core.resource.StringTemplateResourceLoader;
import org.junit.Test;

public class CamelCaseUpperFirstTest {

    @Test
    public void rendersThroughGroupTemplate() throws Exception {
        GroupTemplate group = new GroupTemplate(new StringTemplateResourceLoader(), Configuration.defaultConfiguration());
        group.registerFunction("upperCamel", new CamelCaseUpperFirst());
        Template template = group.getTemplate("[${upperCamel(a)}][${upperCamel(b)}][${upperCamel(c)}]");
        template.binding("a", "user_name");
        template.binding("b", null);
        template.binding("c", "_id");
        // The brackets make empty output visible: user_name gives UserName, null gives nothing,
        // and _id gives Id.
        assertEquals("[UserName][][Id]", template.render());
    }
}
