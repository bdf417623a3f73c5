// Stand-in for the host's Java API: a search for the hooks of a scope.
package com.atlassian.bitbucket.hook.repository;

import com.atlassian.bitbucket.scope.Scope;

public class RepositoryHookSearchRequest {
    private final Scope scope;
    private final RepositoryHookType type;

    private RepositoryHookSearchRequest(Scope scope, RepositoryHookType type) { this.scope = scope; this.type = type; }
    public Scope getScope() { return scope; }
    public RepositoryHookType getType() { return type; }

    public static class Builder {
        private final Scope scope;
        private RepositoryHookType type;

        public Builder(Scope scope) { this.scope = scope; }
        public Builder type(RepositoryHookType value) { type = value; return this; }
        public RepositoryHookSearchRequest build() { return new RepositoryHookSearchRequest(scope, type); }
    }
}
