// Stand-in for the host's Java API: drops a scope's own state of a hook.
package com.atlassian.bitbucket.hook.repository;

import com.atlassian.bitbucket.scope.Scope;

public class DeleteRepositoryHookRequest extends RepositoryHookRequest {
    private DeleteRepositoryHookRequest(Scope scope, String hookKey) { super(scope, hookKey, null); }

    public static class Builder {
        private final Scope scope;
        private final String hookKey;

        public Builder(Scope scope, String hookKey) { this.scope = scope; this.hookKey = hookKey; }
        public DeleteRepositoryHookRequest build() { return new DeleteRepositoryHookRequest(scope, hookKey); }
    }
}
