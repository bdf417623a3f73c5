// Stand-in for the host's Java API: a user's own project.
package com.atlassian.bitbucket.project;

import com.atlassian.bitbucket.user.ApplicationUser;

public interface PersonalProject extends Project {
    ApplicationUser getOwner();
}
