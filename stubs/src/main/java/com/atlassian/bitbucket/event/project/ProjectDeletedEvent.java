// Stand-in for the host's Java API: a project was deleted.
package com.atlassian.bitbucket.event.project;

import com.atlassian.bitbucket.project.Project;

public class ProjectDeletedEvent {
    private final Project project;

    public ProjectDeletedEvent(Project project) { this.project = project; }
    public Project getProject() { return project; }
}
