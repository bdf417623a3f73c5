// Stand-in for the host's Java API: which slice of a result is asked for.
package com.atlassian.bitbucket.util;

public interface PageRequest {
    int getStart();
    int getLimit();
}
