// Stand-in for the host's Java API: visits a project by its kind.
package com.atlassian.bitbucket.project;

public interface ProjectVisitor<T> {
    T visit(Project project);
    T visit(PersonalProject project);
}
