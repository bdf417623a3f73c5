// Stand-in for the host's Java API: who may pass a restriction.
package com.atlassian.bitbucket.repository.ref.restriction;

public interface AccessGrant {
}
