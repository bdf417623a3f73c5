// Stand-in for the host's Java API: the repository has no default branch.
package com.atlassian.bitbucket.repository;

public class NoDefaultBranchException extends RuntimeException {
    public NoDefaultBranchException(String message) { super(message); }
}
