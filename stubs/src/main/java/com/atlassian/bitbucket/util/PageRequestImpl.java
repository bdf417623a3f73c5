// Stand-in for the host's Java API: a page request.
package com.atlassian.bitbucket.util;

public class PageRequestImpl implements PageRequest {
    private final int start;
    private final int limit;

    public PageRequestImpl(int start, int limit) { this.start = start; this.limit = limit; }
    public int getStart() { return start; }
    public int getLimit() { return limit; }
}
