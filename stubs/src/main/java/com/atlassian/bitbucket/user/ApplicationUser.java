// Stand-in for the host's Java API: a user.
package com.atlassian.bitbucket.user;

public interface ApplicationUser {
    int getId();
    String getName();
    String getSlug();
    String getDisplayName();
    String getEmailAddress();
}
