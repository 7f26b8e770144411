// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraftforge.client.event;

public abstract class ClientPlayerNetworkEvent extends net.minecraftforge.eventbus.api.Event {
    /** Posted when the client player leaves a world or server. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
