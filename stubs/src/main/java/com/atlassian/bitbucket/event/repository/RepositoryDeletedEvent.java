// Stand-in for the host's Java API: a repository was deleted.
package com.atlassian.bitbucket.event.repository;

import com.atlassian.bitbucket.repository.Repository;

public class RepositoryDeletedEvent extends RepositoryEvent {
    public RepositoryDeletedEvent(Repository repository) { super(repository); }
}
