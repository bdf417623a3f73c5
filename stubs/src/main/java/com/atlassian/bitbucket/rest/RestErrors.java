// Stand-in for the host's Java API: the errors of a REST answer.
package com.atlassian.bitbucket.rest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RestErrors {
    private final List<RestErrorMessage> errors;

    public RestErrors(List<RestErrorMessage> errors) { this.errors = errors; }
    public RestErrors(String message) { this(new RestErrorMessage(message)); }
    public RestErrors(RestErrorMessage message) { this(Collections.singletonList(message)); }
    public List<RestErrorMessage> getErrors() { return errors; }

    public static class Builder {
        private final List<RestErrorMessage> errors = new ArrayList<>();

        public Builder add(String message) { errors.add(new RestErrorMessage(message)); return this; }
        public RestErrors build() { return new RestErrors(errors); }
    }
}
