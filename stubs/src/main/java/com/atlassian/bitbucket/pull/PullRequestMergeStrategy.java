// Stand-in for the host's Java API: a merge strategy and whether a repository allows it.
package com.atlassian.bitbucket.pull;

public class PullRequestMergeStrategy {
    private final String id;
    private final boolean enabled;

    public PullRequestMergeStrategy(String id, boolean enabled) { this.id = id; this.enabled = enabled; }
    public String getId() { return id; }
    public boolean isEnabled() { return enabled; }
}
