// Stand-in for the plugin framework API: a loaded plugin.
package com.atlassian.plugin;

public interface Plugin {
    String getKey();
}
