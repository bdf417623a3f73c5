// Stand-in for the host's Java API: a hook as a scope sees it.
package com.atlassian.bitbucket.hook.repository;

import com.atlassian.bitbucket.scope.Scope;

public class RepositoryHook {
    private final RepositoryHookDetails details;
    private final boolean enabled;
    private final Scope scope;

    public RepositoryHook(RepositoryHookDetails details, boolean enabled, Scope scope) { this.details = details; this.enabled = enabled; this.scope = scope; }
    public RepositoryHookDetails getDetails() { return details; }
    public boolean isEnabled() { return enabled; }
    /** The scope whose state the hook has: the repository's own, or the project's it inherits. */
    public Scope getScope() { return scope; }
}
