// Stand-in for the host's Java API: the kinds of branch restriction.
package com.atlassian.bitbucket.repository.ref.restriction;

public enum RefRestrictionType {
    READ_ONLY, PULL_REQUEST_ONLY, FAST_FORWARD_ONLY, NO_DELETES
}
