// Stand-in for the host's Java API: the permissions, lowest level of each kind last.
package com.atlassian.bitbucket.permission;

public enum Permission {
    ADMIN, PROJECT_ADMIN, PROJECT_WRITE, PROJECT_READ, REPO_ADMIN, REPO_WRITE, REPO_READ
}
