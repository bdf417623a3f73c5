// Stand-in for the host's Java API: page helpers; toPage slices a whole list for the host stand-in.
package com.atlassian.bitbucket.util;

import java.util.ArrayList;
import java.util.List;

public class PageUtils {
    public static PageRequest newRequest(int start, int limit) { return new PageRequestImpl(start, limit); }

    public static <T> Page<T> toPage(List<T> all, PageRequest request) {
        int from = Math.min(request.getStart(), all.size());
        int to = Math.min(from + request.getLimit(), all.size());
        List<T> values = new ArrayList<>(all.subList(from, to));
        boolean last = to >= all.size();
        return new Page<T>() {
            public Iterable<T> getValues() { return values; }
            public boolean getIsLastPage() { return last; }
            public PageRequest getNextPageRequest() { return last ? null : new PageRequestImpl(to, request.getLimit()); }
        };
    }
}
