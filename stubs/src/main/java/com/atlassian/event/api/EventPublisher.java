// Stand-in for the host's Java API: publishes events to registered listeners.
package com.atlassian.event.api;

public interface EventPublisher {
    void register(Object listener);
    void publish(Object event);
}
