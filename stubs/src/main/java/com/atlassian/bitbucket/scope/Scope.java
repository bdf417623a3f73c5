// Stand-in for the host's Java API: where a setting applies.
package com.atlassian.bitbucket.scope;

public interface Scope {
    ScopeType getType();
    /** The project's or repository's id. */
    int getResourceId();
}
