// Stand-in for the host's Java API: a Git ref.
package com.atlassian.bitbucket.repository;

public interface Ref {
    String getId();
    String getDisplayId();
    String getLatestCommit();
}
