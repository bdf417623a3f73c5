// Stand-in for the host's Java API: permission checks that throw AuthorisationException.
package com.atlassian.bitbucket.permission;

import com.atlassian.bitbucket.project.Project;

public interface PermissionValidationService {
    void validateAuthenticated();
    void validateForGlobal(Permission permission);
    void validateForProject(Project project, Permission permission);
}
