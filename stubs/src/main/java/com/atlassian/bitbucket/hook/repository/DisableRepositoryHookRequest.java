// Stand-in for the host's Java API: disables a hook.
package com.atlassian.bitbucket.hook.repository;

import com.atlassian.bitbucket.scope.Scope;

public class DisableRepositoryHookRequest extends RepositoryHookRequest {
    private DisableRepositoryHookRequest(Scope scope, String hookKey) { super(scope, hookKey, null); }

    public static class Builder {
        private final Scope scope;
        private final String hookKey;

        public Builder(Scope scope, String hookKey) { this.scope = scope; this.hookKey = hookKey; }
        public DisableRepositoryHookRequest build() { return new DisableRepositoryHookRequest(scope, hookKey); }
    }
}
