// Stand-in for the host's Java API: which refs a restriction applies to (a branch or a pattern).
package com.atlassian.bitbucket.repository.ref.restriction;

import java.util.Objects;

public class RefMatcher {
    private final String type;
    private final String id;

    public RefMatcher(String type, String id) { this.type = type; this.id = id; }
    public String getType() { return type; }
    public String getId() { return id; }
    public boolean equals(Object o) { return o instanceof RefMatcher && ((RefMatcher) o).type.equals(type) && ((RefMatcher) o).id.equals(id); }
    public int hashCode() { return Objects.hash(type, id); }
}
