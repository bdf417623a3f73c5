// Stand-in for the host's Java API: a group and the permission it holds.
package com.atlassian.bitbucket.permission;

public class PermittedGroup {
    private final String group;
    private final Permission permission;

    public PermittedGroup(String group, Permission permission) { this.group = group; this.permission = permission; }
    public String getGroup() { return group; }
    public Permission getPermission() { return permission; }
}
