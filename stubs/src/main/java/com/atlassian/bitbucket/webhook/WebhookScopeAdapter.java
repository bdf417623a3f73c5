// Stand-in for the host's Java API: turns a host scope into a webhook scope.
package com.atlassian.bitbucket.webhook;

import com.atlassian.bitbucket.scope.Scope;
import com.atlassian.webhooks.WebhookScope;

public class WebhookScopeAdapter {
    public static WebhookScope adapt(Scope scope) {
        return new WebhookScope(scope.getType().name().toLowerCase(), String.valueOf(scope.getResourceId()));
    }
}
