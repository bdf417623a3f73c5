// Stand-in for the host's Java API: what a new repository is made with.
package com.atlassian.bitbucket.repository;

import com.atlassian.bitbucket.project.Project;

public class RepositoryCreateRequest {
    private final Project project;
    private final String name;

    private RepositoryCreateRequest(Builder b) { project = b.project; name = b.name; }
    public Project getProject() { return project; }
    public String getName() { return name; }

    public static class Builder {
        private Project project;
        private String name;

        public Builder project(Project value) { project = value; return this; }
        public Builder name(String value) { name = value; return this; }
        /**
         * Drops the SCM id, unlike Bitbucket's request, which keeps it for getScmId.
         */
        public Builder scmId(String value) { return this; }
        public RepositoryCreateRequest build() { return new RepositoryCreateRequest(this); }
    }
}
