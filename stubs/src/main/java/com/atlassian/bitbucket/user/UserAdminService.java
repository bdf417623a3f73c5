// Stand-in for the host's Java API: user administration.
package com.atlassian.bitbucket.user;

public interface UserAdminService {
    ServiceUser createServiceUser(ServiceUserCreateRequest request);
}
