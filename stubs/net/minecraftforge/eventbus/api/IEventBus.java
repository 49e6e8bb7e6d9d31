// Stand-in for the host (Forge), not the real thing.
package net.minecraftforge.eventbus.api;

public interface IEventBus {
    /** Finds the object's @SubscribeEvent methods; each gets the events of its parameter's type. */
    void register(Object target);

    void unregister(Object target);

    /**
     * Returns nothing here, while Forge's post returns whether the event was cancelled.
     */
    void post(Object event);
}
