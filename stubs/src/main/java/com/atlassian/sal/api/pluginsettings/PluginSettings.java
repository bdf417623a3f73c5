// Stand-in for the shared plugin API: one key's settings.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettings {
    Object get(String key);
    Object put(String key, Object value);
}
