// Stand-in for the host's Java API: the errors of a settings form.
package com.atlassian.bitbucket.validation;

import java.util.List;
import java.util.Map;

public interface FormErrors {
    Map<String, List<String>> getFieldErrors();
    List<String> getFormErrors();
}
