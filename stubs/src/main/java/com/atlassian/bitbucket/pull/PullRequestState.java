// Stand-in for the host's Java API: the states of a pull request.
package com.atlassian.bitbucket.pull;

public enum PullRequestState {
    OPEN, DECLINED, MERGED
}
