// Stand-in for the host's Java API: repository grants to users and groups.
package com.atlassian.bitbucket.permission;

import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;

public interface PermissionAdminService {
    void setPermission(SetPermissionRequest request);
    void revokeAllRepositoryPermissions(Repository repository, String group);
    void revokeAllRepositoryPermissions(Repository repository, ApplicationUser user);
    Page<PermittedGroup> findGroupsWithRepositoryPermission(Repository repository, String filter, PageRequest request);
    Page<PermittedUser> findUsersWithRepositoryPermission(Repository repository, String filter, PageRequest request);
}
