// Host stand-in: the event publisher; calls each @EventListener method whose parameter takes the event,
// at once, in the publishing thread.
package examplehost;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostEvents implements EventPublisher {
    private static final Logger log = LoggerFactory.getLogger(HostEvents.class);
    private final List<Object[]> listeners = new CopyOnWriteArrayList<>();

    public void register(Object listener) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1) {
                listeners.add(new Object[]{listener, method});
            }
        }
    }

    public void publish(Object event) {
        for (Object[] listener : listeners) {
            Method method = (Method) listener[1];
            if (method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.invoke(listener[0], event);
                } catch (InvocationTargetException | IllegalAccessException e) {
                    log.error("Listener {} failed on {}", method, event.getClass().getSimpleName(), e.getCause() == null ? e : e.getCause());
                }
            }
        }
    }
}
