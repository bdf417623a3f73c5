// Stand-in for the template renderer API: renders a template of a plugin's web resource.
package com.atlassian.soy.renderer;

import java.util.Map;

public interface SoyTemplateRenderer {
    void render(Appendable out, String moduleKey, String templateName, Map<String, ?> data) throws SoyException;
}
