// Stand-in for the host's Java API: walks page after page, fetching each one when it is reached.
package com.atlassian.bitbucket.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class PagedIterable<T> implements Iterable<T> {
    private final PageProvider<T> provider;
    private final PageRequest first;

    public PagedIterable(PageProvider<T> provider, PageRequest first) { this.provider = provider; this.first = first; }

    public Iterator<T> iterator() {
        return new Iterator<T>() {
            private Page<T> page = provider.get(first);
            private Iterator<T> values = page.getValues().iterator();

            public boolean hasNext() {
                while (!values.hasNext() && !page.getIsLastPage()) {
                    page = provider.get(page.getNextPageRequest());
                    values = page.getValues().iterator();
                }
                return values.hasNext();
            }

            public T next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return values.next();
            }
        };
    }
}
