// Stand-in for the host's Java API: a pull request search.
package com.atlassian.bitbucket.pull;

public class PullRequestSearchRequest {
    private final PullRequestState state;
    private final Integer toRepositoryId;

    private PullRequestSearchRequest(PullRequestState state, Integer toRepositoryId) { this.state = state; this.toRepositoryId = toRepositoryId; }
    public PullRequestState getState() { return state; }
    public Integer getToRepositoryId() { return toRepositoryId; }

    public static class Builder {
        private PullRequestState state;
        private Integer toRepositoryId;

        public Builder state(PullRequestState value) { state = value; return this; }
        public Builder toRepositoryId(int value) { toRepositoryId = value; return this; }
        public PullRequestSearchRequest build() { return new PullRequestSearchRequest(state, toRepositoryId); }
    }
}
