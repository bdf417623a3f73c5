// Stand-in for the host's Java API: an argument was refused.
package com.atlassian.bitbucket.validation;

public class ArgumentValidationException extends RuntimeException {
    public ArgumentValidationException(String message) { super(message); }
}
