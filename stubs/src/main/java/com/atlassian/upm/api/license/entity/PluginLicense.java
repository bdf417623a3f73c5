// Stand-in for the plugin manager API: a licence.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

public interface PluginLicense {
    boolean isValid();
    boolean isEvaluation();
    Option<LicenseError> getError();
}
