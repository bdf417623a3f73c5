// Stand-in for the host's Java API: registers a request whose hooks a Git process runs.
package com.atlassian.bitbucket.hook;

public interface HookService {
    String registerRequest(int repositoryId);
}
