// Stand-in for the host's Java API: a restriction to set, with its exemptions.
package com.atlassian.bitbucket.repository.ref.restriction;

import com.atlassian.bitbucket.scope.Scope;
import com.atlassian.bitbucket.ssh.SshAccessKey;
import com.atlassian.bitbucket.user.ApplicationUser;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SetRestrictionRequest {
    private final Scope scope;
    private final RefMatcher matcher;
    private final RefRestrictionType type;
    private final List<AccessGrant> accessGrants;

    private SetRestrictionRequest(Builder b) { scope = b.scope; matcher = b.matcher; type = b.type; accessGrants = b.grants; }
    public Scope getScope() { return scope; }
    public RefMatcher getMatcher() { return matcher; }
    public RefRestrictionType getType() { return type; }
    public List<AccessGrant> getAccessGrants() { return accessGrants; }

    public static class Builder {
        private final Scope scope;
        private final RefMatcher matcher;
        private final RefRestrictionType type;
        private final List<AccessGrant> grants = new ArrayList<>();

        public Builder(Scope scope, RefMatcher matcher, RefRestrictionType type) { this.scope = scope; this.matcher = matcher; this.type = type; }
        public Builder grantUsers(Collection<ApplicationUser> users) { users.forEach(u -> grants.add(new UserAccessGrant(u))); return this; }
        public Builder grantGroups(Collection<String> groups) { groups.forEach(g -> grants.add(new GroupAccessGrant(g))); return this; }
        public Builder grantAccessKeys(Collection<SshAccessKey> keys) { keys.forEach(k -> grants.add(new AccessKeyAccessGrant(k))); return this; }
        public SetRestrictionRequest build() { return new SetRestrictionRequest(this); }
    }
}
