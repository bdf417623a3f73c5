// Stand-in for the host's Java API: a pull request search. The example host has no pull requests, so
// the search keeps none of its criteria.
package com.atlassian.bitbucket.pull;

public class PullRequestSearchRequest {

    public static class Builder {
        public Builder state(PullRequestState value) { return this; }
        public Builder toRepositoryId(int value) { return this; }
        public PullRequestSearchRequest build() { return new PullRequestSearchRequest(); }
    }
}
