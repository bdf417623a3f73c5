// Stand-in for the host's Java API: who is calling.
package com.atlassian.bitbucket.auth;

import com.atlassian.bitbucket.user.ApplicationUser;

public interface AuthenticationContext {
    ApplicationUser getCurrentUser();
}
