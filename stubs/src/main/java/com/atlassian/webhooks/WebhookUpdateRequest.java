// Stand-in for the webhooks API: new values for a webhook, starting from its current ones.
package com.atlassian.webhooks;

public class WebhookUpdateRequest extends WebhookRequest {
    private WebhookUpdateRequest(Builder<?> b) { super(b); }

    public static Builder<WebhookUpdateRequest> builder(Webhook webhook) {
        return new Builder<WebhookUpdateRequest>(WebhookUpdateRequest::new).scope(webhook.getScope()).name(webhook.getName())
                .url(webhook.getUrl()).event(webhook.getEvents()).active(webhook.isActive()).configuration(webhook.getConfiguration());
    }
}
