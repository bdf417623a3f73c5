// Stand-in for the host's Java API: an entity is not in a state that allows the operation.
package com.atlassian.bitbucket;

public class IllegalEntityStateException extends RuntimeException {
    public IllegalEntityStateException(String message) { super(message); }
}
