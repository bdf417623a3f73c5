// Stand-in for the host's Java API: a repository.
package com.atlassian.bitbucket.repository;

import com.atlassian.bitbucket.project.Project;

public interface Repository {
    /** Boxed, as the plugin hands ids to the ORM's Object parameters. */
    Integer getId();
    String getName();
    String getSlug();
    Project getProject();
    boolean isFork();
    Repository getOrigin();
    boolean isForkable();
    boolean isPublic();
}
