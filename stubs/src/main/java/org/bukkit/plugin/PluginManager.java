// Stand-in for the Minecraft server's API (not the real server): only what the casino plugin calls.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/** Finds @EventHandler methods and calls them by priority; everything runs on one thread. */
public final class PluginManager {
    private record Handler(Listener listener, Method method, EventHandler info) { }

    private final List<Handler> handlers = new ArrayList<>();

    /**
     * The plugin argument goes unused here, whereas Bukkit throws when the plugin is not enabled.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new Handler(listener, method, info));
            }
        }
    }

    public void callEvent(Event event) {
        List<Handler> wanted = new ArrayList<>();
        for (Handler handler : handlers) {
            if (handler.method.getParameterTypes()[0].isInstance(event)) wanted.add(handler);
        }
        wanted.sort(Comparator.comparing(handler -> handler.info.priority()));
        for (Handler handler : wanted) {
            if (handler.info.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException e) {
                // A handler's exception reaches the caller here, whereas Bukkit logs it and goes
                // on to the next handler.
                throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Forgets every handler, as a stopping server does. */
    public void clear() { handlers.clear(); }
}
