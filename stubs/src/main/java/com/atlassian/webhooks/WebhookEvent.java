// Stand-in for the webhooks API: an event a webhook is sent for, e.g. "repo:refs_changed".
package com.atlassian.webhooks;

public class WebhookEvent {
    private final String id;

    public WebhookEvent(String id) { this.id = id; }
    public String getId() { return id; }
    public boolean equals(Object o) { return o instanceof WebhookEvent && ((WebhookEvent) o).id.equals(id); }
    public int hashCode() { return id.hashCode(); }
}
