// Stand-in for the host's Java API: an installed hook.
package com.atlassian.bitbucket.hook.repository;

public class RepositoryHookDetails {
    private final String key;
    private final String name;
    private final RepositoryHookType type;

    public RepositoryHookDetails(String key, String name, RepositoryHookType type) { this.key = key; this.name = name; this.type = type; }
    public String getKey() { return key; }
    public String getName() { return name; }
    public RepositoryHookType getType() { return type; }
}
