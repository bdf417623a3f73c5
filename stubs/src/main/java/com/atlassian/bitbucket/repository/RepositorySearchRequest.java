// Stand-in for the host's Java API: a repository search.
package com.atlassian.bitbucket.repository;

public class RepositorySearchRequest {
    private final String projectName;
    private final String name;

    private RepositorySearchRequest(String projectName, String name) { this.projectName = projectName; this.name = name; }
    public String getProjectName() { return projectName; }
    public String getName() { return name; }

    public static class Builder {
        private String projectName;
        private String name;

        public Builder projectName(String value) { projectName = value; return this; }
        public Builder name(String value) { name = value; return this; }
        public RepositorySearchRequest build() { return new RepositorySearchRequest(projectName, name); }
    }
}
