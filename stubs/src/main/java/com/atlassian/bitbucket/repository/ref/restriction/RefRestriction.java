// Stand-in for the host's Java API: a branch restriction.
package com.atlassian.bitbucket.repository.ref.restriction;

import com.atlassian.bitbucket.scope.Scope;
import java.util.List;

public class RefRestriction {
    private final int id;
    private final Scope scope;
    private final RefMatcher matcher;
    private final RefRestrictionType type;
    private final List<AccessGrant> accessGrants;

    public RefRestriction(int id, Scope scope, RefMatcher matcher, RefRestrictionType type, List<AccessGrant> accessGrants) {
        this.id = id; this.scope = scope; this.matcher = matcher; this.type = type; this.accessGrants = accessGrants;
    }
    public int getId() { return id; }
    public Scope getScope() { return scope; }
    public RefMatcher getMatcher() { return matcher; }
    public RefRestrictionType getType() { return type; }
    public List<AccessGrant> getAccessGrants() { return accessGrants; }
}
