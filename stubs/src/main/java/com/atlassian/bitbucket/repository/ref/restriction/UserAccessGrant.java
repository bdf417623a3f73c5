// Stand-in for the host's Java API: a user exempted from a restriction.
package com.atlassian.bitbucket.repository.ref.restriction;

import com.atlassian.bitbucket.user.ApplicationUser;

public class UserAccessGrant implements AccessGrant {
    private final ApplicationUser user;

    public UserAccessGrant(ApplicationUser user) { this.user = user; }
    public ApplicationUser getUser() { return user; }
}
