// Stand-in for the host's Java API: a search for the access keys of a scope.
package com.atlassian.bitbucket.ssh;

import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.scope.Scope;

public class SshAccessKeySearchRequest {
    private final Scope scope;
    private final Permission minimumPermission;

    private SshAccessKeySearchRequest(Scope scope, Permission minimumPermission) { this.scope = scope; this.minimumPermission = minimumPermission; }
    public Scope getScope() { return scope; }
    public Permission getMinimumPermission() { return minimumPermission; }

    public static class Builder {
        private final Scope scope;
        private Permission minimumPermission;

        public Builder(Scope scope) { this.scope = scope; }
        public Builder minimumPermission(Permission value) { minimumPermission = value; return this; }
        public SshAccessKeySearchRequest build() { return new SshAccessKeySearchRequest(scope, minimumPermission); }
    }
}
