// Stand-in for the host's Java API: a repository was forked; the event's repository is the fork.
package com.atlassian.bitbucket.event.repository;

import com.atlassian.bitbucket.repository.Repository;

public class RepositoryForkedEvent extends RepositoryCreatedEvent {
    public RepositoryForkedEvent(Repository fork) { super(fork); }
}
