// Stand-in for the webhooks API: where a webhook belongs.
package com.atlassian.webhooks;

import java.util.Objects;

public class WebhookScope {
    private final String type;
    private final String id;

    public WebhookScope(String type, String id) { this.type = type; this.id = id; }
    public String getType() { return type; }
    public String getId() { return id; }
    public boolean equals(Object o) { return o instanceof WebhookScope && ((WebhookScope) o).type.equals(type) && ((WebhookScope) o).id.equals(id); }
    public int hashCode() { return Objects.hash(type, id); }
}
