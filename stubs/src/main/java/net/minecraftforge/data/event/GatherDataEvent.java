// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraftforge.data.event;

/** Posted on the mod bus by a data run; says which sides' data is asked for. */
public class GatherDataEvent extends net.minecraftforge.eventbus.api.Event {
    private final boolean includeClient;
    private final boolean includeServer;

    public GatherDataEvent(boolean includeClient, boolean includeServer) {
        this.includeClient = includeClient;
        this.includeServer = includeServer;
    }

    public boolean includeClient() {
        return includeClient;
    }

    public boolean includeServer() {
        return includeServer;
    }
}
