// Stand-in for the host's Java API: asks for a hook's settings.
package com.atlassian.bitbucket.hook.repository;

import com.atlassian.bitbucket.scope.Scope;

public class GetRepositoryHookSettingsRequest extends RepositoryHookRequest {
    private GetRepositoryHookSettingsRequest(Scope scope, String hookKey) { super(scope, hookKey, null); }

    public static class Builder {
        private final Scope scope;
        private final String hookKey;

        public Builder(Scope scope, String hookKey) { this.scope = scope; this.hookKey = hookKey; }
        public GetRepositoryHookSettingsRequest build() { return new GetRepositoryHookSettingsRequest(scope, hookKey); }
    }
}
