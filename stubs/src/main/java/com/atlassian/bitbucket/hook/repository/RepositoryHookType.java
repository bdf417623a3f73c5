// Stand-in for the host's Java API: when a hook runs.
package com.atlassian.bitbucket.hook.repository;

public enum RepositoryHookType {
    PRE_RECEIVE, POST_RECEIVE
}
