// Stand-in for the host's Java API: an operation that throws no checked exception.
package com.atlassian.bitbucket.util;

public interface UncheckedOperation<T> {
    T perform();
}
