// Stand-in for the host's Java API: permission checks.
package com.atlassian.bitbucket.permission;

import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.user.ApplicationUser;

public interface PermissionService {
    boolean hasGlobalPermission(ApplicationUser user, Permission permission);
    boolean hasProjectPermission(ApplicationUser user, Project project, Permission permission);
}
