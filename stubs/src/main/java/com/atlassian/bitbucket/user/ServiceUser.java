// Stand-in for the host's Java API: a user that no person logs in as.
package com.atlassian.bitbucket.user;

public interface ServiceUser extends ApplicationUser {
}
