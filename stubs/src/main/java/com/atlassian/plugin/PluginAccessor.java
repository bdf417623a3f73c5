// Stand-in for the plugin framework API: the loaded plugins.
package com.atlassian.plugin;

public interface PluginAccessor {
    Plugin getPlugin(String key);
}
