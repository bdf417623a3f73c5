// Stand-in for the host's Java API: a search for the restrictions of a scope.
package com.atlassian.bitbucket.repository.ref.restriction;

import com.atlassian.bitbucket.scope.Scope;

public class RestrictionSearchRequest {
    private final Scope scope;

    private RestrictionSearchRequest(Scope scope) { this.scope = scope; }
    public Scope getScope() { return scope; }

    public static class Builder {
        private final Scope scope;

        public Builder(Scope scope) { this.scope = scope; }
        public RestrictionSearchRequest build() { return new RestrictionSearchRequest(scope); }
    }
}
