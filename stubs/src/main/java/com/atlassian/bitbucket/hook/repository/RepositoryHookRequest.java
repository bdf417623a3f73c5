// Stand-in for the host's Java API: names one hook in one scope; the base of the hook requests.
package com.atlassian.bitbucket.hook.repository;

import com.atlassian.bitbucket.scope.Scope;
import com.atlassian.bitbucket.setting.Settings;

public class RepositoryHookRequest {
    private final Scope scope;
    private final String hookKey;
    private final Settings settings;

    protected RepositoryHookRequest(Scope scope, String hookKey, Settings settings) { this.scope = scope; this.hookKey = hookKey; this.settings = settings; }
    public Scope getScope() { return scope; }
    public String getHookKey() { return hookKey; }
    public Settings getSettings() { return settings; }
}
