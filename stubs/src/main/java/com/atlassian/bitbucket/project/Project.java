// Stand-in for the host's Java API: a project.
package com.atlassian.bitbucket.project;

public interface Project {
    /** Boxed, as the plugin hands ids to the ORM's Object parameters. */
    Integer getId();
    String getKey();
    String getName();
    ProjectType getType();
    <T> T accept(ProjectVisitor<T> visitor);
}
