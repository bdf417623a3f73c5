// Stand-in for the host's Java API: enables a hook, with settings or without.
package com.atlassian.bitbucket.hook.repository;

import com.atlassian.bitbucket.scope.Scope;
import com.atlassian.bitbucket.setting.Settings;

public class EnableRepositoryHookRequest extends RepositoryHookRequest {
    private EnableRepositoryHookRequest(Scope scope, String hookKey, Settings settings) { super(scope, hookKey, settings); }

    public static class Builder {
        private final Scope scope;
        private final String hookKey;
        private Settings settings;

        public Builder(Scope scope, String hookKey) { this.scope = scope; this.hookKey = hookKey; }
        public Builder settings(Settings value) { settings = value; return this; }
        public EnableRepositoryHookRequest build() { return new EnableRepositoryHookRequest(scope, hookKey, settings); }
    }
}
