// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Listens for the event type the consumer takes, subclasses included. */
    <T extends Event> void addListener(Consumer<T> listener);

    /** Registers the static {@link SubscribeEvent} methods of a class, or the instance methods of an object. */
    void register(Object target);

    /** Dispatches to every listener of the event's type, in registration order; true when the event ends cancelled. */
    boolean post(Event event);
}
