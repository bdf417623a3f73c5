// Stand-in for the host's Java API: a repository grant to a user or a group.
package com.atlassian.bitbucket.permission;

import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.user.ApplicationUser;

public class SetPermissionRequest {
    private final Permission permission;
    private final Repository repository;
    private final ApplicationUser user;
    private final String group;

    private SetPermissionRequest(Builder b) { permission = b.permission; repository = b.repository; user = b.user; group = b.group; }
    public Permission getPermission() { return permission; }
    public Repository getRepository() { return repository; }
    public ApplicationUser getUser() { return user; }
    public String getGroup() { return group; }

    public static class Builder {
        private Permission permission;
        private Repository repository;
        private ApplicationUser user;
        private String group;

        /**
         * Only repository grants can be built in this stub. Bitbucket's builder also offers global
         * and project permissions.
         */
        public Builder repositoryPermission(Permission value, Repository repo) { permission = value; repository = repo; return this; }
        public Builder user(ApplicationUser value) { user = value; return this; }
        public Builder group(String value) { group = value; return this; }
        public SetPermissionRequest build() { return new SetPermissionRequest(this); }
    }
}
