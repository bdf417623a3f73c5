// Stand-in for the template renderer API: a template could not be rendered.
package com.atlassian.soy.renderer;

public class SoyException extends RuntimeException {
    public SoyException(String message) { super(message); }
}
