// Stand-in for the host's Java API: an event about a repository.
package com.atlassian.bitbucket.event.repository;

import com.atlassian.bitbucket.repository.Repository;

public abstract class RepositoryEvent {
    private final Repository repository;

    protected RepositoryEvent(Repository repository) { this.repository = repository; }
    public Repository getRepository() { return repository; }
}
