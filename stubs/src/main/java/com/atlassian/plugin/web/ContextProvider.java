// Stand-in for the plugin framework API: gives a web panel the data it renders.
package com.atlassian.plugin.web;

import java.util.Map;

public interface ContextProvider {
    void init(Map<String, String> params);
    Map<String, Object> getContextMap(Map<String, Object> context);
}
