// Stand-in for the host's Java API: settings were refused by their validator.
package com.atlassian.bitbucket.validation;

public class FormValidationException extends RuntimeException {
    private final FormErrors errors;

    public FormValidationException(FormErrors errors) { this.errors = errors; }
    public FormErrors getErrors() { return errors; }
}
