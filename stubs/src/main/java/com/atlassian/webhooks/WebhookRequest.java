// Stand-in for the webhooks API: the values of a webhook to create or update, and their builder.
package com.atlassian.webhooks;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class WebhookRequest {
    private final WebhookScope scope;
    private final String name;
    private final String url;
    private final Set<WebhookEvent> events;
    private final boolean active;
    private final Map<String, String> configuration;

    protected WebhookRequest(Builder<?> b) { scope = b.scope; name = b.name; url = b.url; events = b.events; active = b.active; configuration = b.configuration; }
    public WebhookScope getScope() { return scope; }
    public String getName() { return name; }
    public String getUrl() { return url; }
    public Set<WebhookEvent> getEvents() { return events; }
    public boolean isActive() { return active; }
    public Map<String, String> getConfiguration() { return configuration; }

    public static class Builder<R extends WebhookRequest> {
        private final Function<Builder<R>, R> factory;
        private WebhookScope scope;
        private String name;
        private String url;
        private Set<WebhookEvent> events = new LinkedHashSet<>();
        private boolean active = true;
        private Map<String, String> configuration = new HashMap<>();

        protected Builder(Function<Builder<R>, R> factory) { this.factory = factory; }
        public Builder<R> scope(WebhookScope value) { scope = value; return this; }
        public Builder<R> name(String value) { name = value; return this; }
        public Builder<R> url(String value) { url = value; return this; }
        public Builder<R> event(Collection<WebhookEvent> values) { events = new LinkedHashSet<>(values); return this; }
        public Builder<R> active(boolean value) { active = value; return this; }
        public Builder<R> configuration(Map<String, String> values) { configuration = new HashMap<>(values); return this; }
        public R build() { return factory.apply(this); }
    }
}
