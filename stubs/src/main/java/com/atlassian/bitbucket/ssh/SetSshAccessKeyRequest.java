// Stand-in for the host's Java API: grants a key to a repository.
package com.atlassian.bitbucket.ssh;

import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.repository.Repository;

public class SetSshAccessKeyRequest {
    private final int keyId;
    private final Repository repository;
    private final Permission permission;

    private SetSshAccessKeyRequest(Builder b) { keyId = b.keyId; repository = b.repository; permission = b.permission; }
    public int getKeyId() { return keyId; }
    public Repository getRepository() { return repository; }
    public Permission getPermission() { return permission; }

    public static class Builder {
        private int keyId;
        private Repository repository;
        private Permission permission;

        public Builder key(int value) { keyId = value; return this; }
        public Builder repositoryAccess(Repository repo, Permission value) { repository = repo; permission = value; return this; }
        public SetSshAccessKeyRequest build() { return new SetSshAccessKeyRequest(this); }
    }
}
