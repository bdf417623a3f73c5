// Stand-in for the host's Java API: a project's scope.
package com.atlassian.bitbucket.scope;

import com.atlassian.bitbucket.project.Project;

public class ProjectScope implements Scope {
    private final Project project;

    public ProjectScope(Project project) { this.project = project; }
    public Project getProject() { return project; }
    public ScopeType getType() { return ScopeType.PROJECT; }
    public int getResourceId() { return project.getId(); }
}
