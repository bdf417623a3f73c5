// Stand-in for the host's Java API: gives the page for a request.
package com.atlassian.bitbucket.util;

public interface PageProvider<T> {
    Page<T> get(PageRequest request);
}
