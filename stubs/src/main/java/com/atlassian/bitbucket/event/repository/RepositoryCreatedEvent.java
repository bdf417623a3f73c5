// Stand-in for the host's Java API: a repository was created.
package com.atlassian.bitbucket.event.repository;

import com.atlassian.bitbucket.repository.Repository;

public class RepositoryCreatedEvent extends RepositoryEvent {
    public RepositoryCreatedEvent(Repository repository) { super(repository); }
}
