// Stand-in for the host's Java API: hands a registered hook request to a process.
package com.atlassian.bitbucket.hook;

import com.atlassian.utils.process.ExternalProcessSettings;

public class HookUtils {
    public static final String REQUEST_ID = "HOOK_REQUEST_ID";

    public static void configure(String requestHandle, ExternalProcessSettings settings) {
        settings.getEnvironment().put(REQUEST_ID, requestHandle);
    }
}
