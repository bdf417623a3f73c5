// Stand-in for the host's Java API: asks for a repository's branches.
package com.atlassian.bitbucket.repository;

public class RepositoryBranchesRequest {
    private final Repository repository;

    private RepositoryBranchesRequest(Repository repository) { this.repository = repository; }
    public Repository getRepository() { return repository; }

    public static class Builder {
        private final Repository repository;

        public Builder(Repository repository) { this.repository = repository; }
        public RepositoryBranchesRequest build() { return new RepositoryBranchesRequest(repository); }
    }
}
