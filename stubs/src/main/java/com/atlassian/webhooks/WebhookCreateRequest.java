// Stand-in for the webhooks API: a webhook to create.
package com.atlassian.webhooks;

public class WebhookCreateRequest extends WebhookRequest {
    private WebhookCreateRequest(Builder<?> b) { super(b); }

    public static Builder<WebhookCreateRequest> builder() { return new Builder<>(WebhookCreateRequest::new); }
}
