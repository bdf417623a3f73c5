// Stand-in for the webhooks API: a webhook.
package com.atlassian.webhooks;

import java.util.Map;
import java.util.Set;

public class Webhook {
    private final int id;
    private final WebhookRequest values;

    public Webhook(int id, WebhookRequest values) { this.id = id; this.values = values; }
    public int getId() { return id; }
    public WebhookScope getScope() { return values.getScope(); }
    public String getName() { return values.getName(); }
    public String getUrl() { return values.getUrl(); }
    public Set<WebhookEvent> getEvents() { return values.getEvents(); }
    public boolean isActive() { return values.isActive(); }
    public Map<String, String> getConfiguration() { return values.getConfiguration(); }
}
