// Stand-in for the host's Java API: a security context that an operation is called in.
package com.atlassian.bitbucket.user;

import com.atlassian.bitbucket.util.UncheckedOperation;

public interface EscalatedSecurityContext {
    <T> T call(UncheckedOperation<T> operation);
}
