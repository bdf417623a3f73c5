// Stand-in for the host's Java API: pull requests and their merge settings.
package com.atlassian.bitbucket.pull;

public interface PullRequestService {
    long count(PullRequestSearchRequest request);
    PullRequestMergeConfig getMergeConfig(GetPullRequestMergeConfigRequest request);
    void setMergeConfig(SetPullRequestMergeConfigRequest request);
}
