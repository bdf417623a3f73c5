// Stand-in for the host's Java API: one slice of a result.
package com.atlassian.bitbucket.util;

public interface Page<T> {
    Iterable<T> getValues();
    boolean getIsLastPage();
    PageRequest getNextPageRequest();
}
