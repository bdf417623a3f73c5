// Stand-in for the host's Java API: one error of a REST answer.
package com.atlassian.bitbucket.rest;

public class RestErrorMessage {
    private final String message;

    public RestErrorMessage(String message) { this.message = message; }
    public String getMessage() { return message; }
}
