// Stand-in for the host's Java API: a user and the permission it holds.
package com.atlassian.bitbucket.permission;

import com.atlassian.bitbucket.user.ApplicationUser;

public class PermittedUser {
    private final ApplicationUser user;
    private final Permission permission;

    public PermittedUser(ApplicationUser user, Permission permission) { this.user = user; this.permission = permission; }
    public ApplicationUser getUser() { return user; }
    public Permission getPermission() { return permission; }
}
