// Stand-in for the host's Java API: a repository is about to be deleted; a listener may cancel it.
package com.atlassian.bitbucket.event.repository;

import com.atlassian.bitbucket.repository.Repository;
import java.util.ArrayList;
import java.util.List;

public class RepositoryDeletionRequestedEvent extends RepositoryEvent {
    private final List<String> cancelMessages = new ArrayList<>();

    public RepositoryDeletionRequestedEvent(Repository repository) { super(repository); }
    public void cancel(String message) { cancelMessages.add(message); }
    public boolean isCancelled() { return !cancelMessages.isEmpty(); }
    public List<String> getCancelMessages() { return cancelMessages; }
}
