/*
 * Renders a one-line class declaration from an in-memory template, passing a bound variable
 * through a registered function.
 */
package examples;

import org.beetl.core.Configuration;
import org.beetl.core.GroupTemplate;
import org.beetl.core.Template;
import org.beetl.core.resource.StringTemplateResourceLoader;
import org.beetl.ext.fn.CamelCaseUpperFirst;

/** Renders a string template that calls CamelCaseUpperFirst, registered as "upperCamel". */
public class BeetlExample {

    public static void main(String[] args) throws Exception {
        GroupTemplate group = new GroupTemplate(new StringTemplateResourceLoader(), Configuration.defaultConfiguration());
        // The function is registered before the template is fetched, so the upperCamel call inside
        // it can be resolved.
        group.registerFunction("upperCamel", new CamelCaseUpperFirst());
        // With a string resource loader, the key given here is the template source itself.
        Template template = group.getTemplate("class ${upperCamel(name)} {}");
        template.binding("name", "user_name");
        System.out.println(template.render());
    }
}
