// Stand-in for the process library: settings of a process, here its environment.
package com.atlassian.utils.process;

import java.util.HashMap;
import java.util.Map;

public class ExternalProcessSettings {
    private final Map<String, String> environment = new HashMap<>();

    public Map<String, String> getEnvironment() { return environment; }
}
