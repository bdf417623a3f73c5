// Stand-in for the host's Java API: what a scope covers.
package com.atlassian.bitbucket.scope;

public enum ScopeType {
    GLOBAL, PROJECT, REPOSITORY
}
