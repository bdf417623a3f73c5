// Stand-in for the host's Java API: a repository's merge strategies.
package com.atlassian.bitbucket.pull;

import java.util.List;

public class PullRequestMergeConfig {
    private final PullRequestMergeStrategy defaultStrategy;
    private final List<PullRequestMergeStrategy> strategies;

    public PullRequestMergeConfig(PullRequestMergeStrategy defaultStrategy, List<PullRequestMergeStrategy> strategies) {
        this.defaultStrategy = defaultStrategy;
        this.strategies = strategies;
    }
    public PullRequestMergeStrategy getDefaultStrategy() { return defaultStrategy; }
    public List<PullRequestMergeStrategy> getStrategies() { return strategies; }
}
