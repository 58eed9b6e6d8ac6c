// Stand-in for Forge's event bus implementation: listeners by event type.
package net.minecraftforge.eventbus.api;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;

public class EventBus implements IEventBus {
    private final List<Listener> listeners = new ArrayList<>();
    private final List<Object> registered = new ArrayList<>();

    @Override
    public <T extends Event> void addListener(Consumer<T> listener) {
        Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, listener.getClass());
        if (type == TypeResolver.Unknown.class) {
            throw new IllegalStateException("Failed to resolve the event type of " + listener);
        }
        listeners.add(new Listener(type, listener));
    }

    /** The mods here declare no @SubscribeEvent methods, so the target is only kept. */
    @Override
    public void register(Object target) {
        registered.add(target);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean post(Event event) {
        for (Listener listener : List.copyOf(listeners)) {
            if (listener.type.isInstance(event)) {
                ((Consumer<Event>) listener.consumer).accept(event);
            }
        }
        // Always false here; Forge's post returns whether the event was cancelled, and events in
        // this stub cannot be cancelled.
        return false;
    }

    private record Listener(Class<?> type, Consumer<?> consumer) {
    }
}
