// Stand-in for the webhooks API: webhooks per scope.
package com.atlassian.webhooks;

import java.util.List;

public interface WebhookService {
    List<Webhook> search(WebhookSearchRequest request);
    Webhook create(WebhookCreateRequest request);
    Webhook update(int id, WebhookUpdateRequest request);
    boolean delete(int id);
}
