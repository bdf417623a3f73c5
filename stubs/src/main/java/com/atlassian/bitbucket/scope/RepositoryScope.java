// Stand-in for the host's Java API: a repository's scope.
package com.atlassian.bitbucket.scope;

import com.atlassian.bitbucket.repository.Repository;

public class RepositoryScope implements Scope {
    private final Repository repository;

    public RepositoryScope(Repository repository) { this.repository = repository; }
    public Repository getRepository() { return repository; }
    public ScopeType getType() { return ScopeType.REPOSITORY; }
    public int getResourceId() { return repository.getId(); }
}
