// Stand-in for the host's Java API: a hook's settings.
package com.atlassian.bitbucket.setting;

import java.util.Map;

public class Settings {
    private final Map<String, Object> values;

    public Settings(Map<String, Object> values) { this.values = values; }
    public Map<String, Object> asMap() { return values; }
}
