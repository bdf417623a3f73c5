// Stand-in for the host's Java API: a group exempted from a restriction.
package com.atlassian.bitbucket.repository.ref.restriction;

public class GroupAccessGrant implements AccessGrant {
    private final String group;

    public GroupAccessGrant(String group) { this.group = group; }
    public String getGroup() { return group; }
}
