// Stand-in for the webhooks API: a search for the webhooks of a scope.
package com.atlassian.webhooks;

public class WebhookSearchRequest {
    private final WebhookScope scope;

    private WebhookSearchRequest(WebhookScope scope) { this.scope = scope; }
    public WebhookScope getScope() { return scope; }

    public static class Builder {
        private WebhookScope scope;

        public Builder scope(WebhookScope value) { scope = value; return this; }
        public WebhookSearchRequest build() { return new WebhookSearchRequest(scope); }
    }
}
