// Stand-in for the host's Java API: thrown when the current user lacks a permission.
package com.atlassian.bitbucket;

public class AuthorisationException extends RuntimeException {
    public AuthorisationException(String message) { super(message); }
}
