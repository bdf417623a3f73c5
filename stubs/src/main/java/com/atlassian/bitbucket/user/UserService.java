// Stand-in for the host's Java API: user lookup.
package com.atlassian.bitbucket.user;

public interface UserService {
    ApplicationUser getUserById(int id);
    ApplicationUser getUserByName(String name);
}
