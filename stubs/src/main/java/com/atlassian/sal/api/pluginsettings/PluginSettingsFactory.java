// Stand-in for the shared plugin API: settings per plugin key.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettingsFactory {
    PluginSettings createSettingsForKey(String key);
}
