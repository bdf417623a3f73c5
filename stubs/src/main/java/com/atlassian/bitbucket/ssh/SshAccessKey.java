// Stand-in for the host's Java API: a key granted to a repository with a permission.
package com.atlassian.bitbucket.ssh;

import com.atlassian.bitbucket.permission.Permission;

public class SshAccessKey {
    private final SshKey key;
    private final Permission permission;

    public SshAccessKey(SshKey key, Permission permission) { this.key = key; this.permission = permission; }
    public SshKey getKey() { return key; }
    public Permission getPermission() { return permission; }
}
