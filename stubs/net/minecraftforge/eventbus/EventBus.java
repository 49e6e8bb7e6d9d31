// Stand-in for the host (Forge), not the real thing.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private record Listener(Object target, Method method) {}

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void register(Object target) {
        for (Method method : target.getClass().getMethods()) {
            // Forge rejects a @SubscribeEvent method lacking exactly one parameter; this stub
            // silently skips it.
            if (method.isAnnotationPresent(SubscribeEvent.class) && method.getParameterCount() == 1 && !Modifier.isStatic(method.getModifiers())) {
                listeners.add(new Listener(target, method));
            }
        }
    }

    @Override
    public void unregister(Object target) {
        listeners.removeIf(listener -> listener.target() == target);
    }

    /** Hands the event to every listener whose parameter type it is; a listener's exception goes to the poster. */
    @Override
    public void post(Object event) {
        // Listeners run in registration order here; Forge sorts them by EventPriority.
        for (Listener listener : listeners) {
            if (!listener.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                listener.method().invoke(listener.target(), event);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException runtime) throw runtime;
                throw new RuntimeException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
