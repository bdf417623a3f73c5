// Stand-in for the host's Java API: a visitor that answers a default value.
package com.atlassian.bitbucket.project;

public abstract class AbstractProjectVisitor<T> implements ProjectVisitor<T> {
    private final T defaultValue;

    protected AbstractProjectVisitor(T defaultValue) { this.defaultValue = defaultValue; }
    public T visit(Project project) { return defaultValue; }
    public T visit(PersonalProject project) { return defaultValue; }
}
