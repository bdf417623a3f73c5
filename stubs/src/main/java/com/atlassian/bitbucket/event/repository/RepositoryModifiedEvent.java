// Stand-in for the host's Java API: a repository was changed (renamed, moved...).
package com.atlassian.bitbucket.event.repository;

import com.atlassian.bitbucket.repository.Repository;

public class RepositoryModifiedEvent extends RepositoryEvent {
    private final Repository oldValue;

    public RepositoryModifiedEvent(Repository oldValue, Repository newValue) { super(newValue); this.oldValue = oldValue; }
    public Repository getOldValue() { return oldValue; }
    public Repository getNewValue() { return getRepository(); }
}
