// Stand-in for the host's Java API: base class of REST resources.
package com.atlassian.bitbucket.rest;

import com.atlassian.bitbucket.i18n.I18nService;

public abstract class RestResource {
    protected final I18nService i18nService;

    protected RestResource(I18nService i18nService) { this.i18nService = i18nService; }
}
