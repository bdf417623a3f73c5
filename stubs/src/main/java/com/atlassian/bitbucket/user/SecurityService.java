// Stand-in for the host's Java API: runs code with more permissions or as another user.
package com.atlassian.bitbucket.user;

import com.atlassian.bitbucket.permission.Permission;

public interface SecurityService {
    EscalatedSecurityContext withPermission(Permission permission, String reason);
    EscalatedSecurityContext impersonating(ApplicationUser user, String reason);
}
