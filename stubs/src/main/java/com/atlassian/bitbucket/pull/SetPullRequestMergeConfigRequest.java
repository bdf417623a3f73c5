// Stand-in for the host's Java API: sets a repository's merge strategies.
package com.atlassian.bitbucket.pull;

import com.atlassian.bitbucket.repository.Repository;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SetPullRequestMergeConfigRequest {
    private final Repository repository;
    private final String defaultStrategyId;
    private final List<String> enabledStrategyIds;

    private SetPullRequestMergeConfigRequest(Builder b) { repository = b.repository; defaultStrategyId = b.defaultStrategyId; enabledStrategyIds = b.enabledStrategyIds; }
    public Repository getRepository() { return repository; }
    public String getDefaultStrategyId() { return defaultStrategyId; }
    public List<String> getEnabledStrategyIds() { return enabledStrategyIds; }

    public static class Builder {
        private final Repository repository;
        private String defaultStrategyId;
        private List<String> enabledStrategyIds = new ArrayList<>();

        public Builder(Repository repository) { this.repository = repository; }
        public Builder defaultStrategyId(String value) { defaultStrategyId = value; return this; }
        public Builder enabledStrategyIds(Collection<String> values) { enabledStrategyIds = new ArrayList<>(values); return this; }
        public SetPullRequestMergeConfigRequest build() { return new SetPullRequestMergeConfigRequest(this); }
    }
}
