// Stand-in for the host's Java API: the repository has no commits.
package com.atlassian.bitbucket.repository;

public class EmptyRepositoryException extends RuntimeException {
    public EmptyRepositoryException(String message) { super(message); }
}
