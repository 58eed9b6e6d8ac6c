// Stand-in for Forge's IEventBus.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Adds a listener; its event type is resolved from the lambda, as the host does. */
    <T extends Event> void addListener(Consumer<T> listener);

    /** Registers an object's @SubscribeEvent methods. */
    void register(Object target);

    /** Posts an event to every listener of its type. */
    boolean post(Event event);
}
