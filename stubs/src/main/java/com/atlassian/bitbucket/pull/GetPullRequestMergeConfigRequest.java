// Stand-in for the host's Java API: asks for a repository's merge strategies.
package com.atlassian.bitbucket.pull;

import com.atlassian.bitbucket.repository.Repository;

public class GetPullRequestMergeConfigRequest {
    private final Repository repository;

    private GetPullRequestMergeConfigRequest(Repository repository) { this.repository = repository; }
    public Repository getRepository() { return repository; }

    public static class Builder {
        private final Repository repository;

        public Builder(Repository repository) { this.repository = repository; }
        public GetPullRequestMergeConfigRequest build() { return new GetPullRequestMergeConfigRequest(repository); }
    }
}
