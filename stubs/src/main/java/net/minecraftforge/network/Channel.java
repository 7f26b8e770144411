// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraftforge.network;

public final class Channel {
    /** Decides whether the other side's protocol version is accepted. */
    @FunctionalInterface
    public interface VersionTest {
        boolean accepts(Status status, int version);

        /** Whether the other side has the channel at all. */
        enum Status {
            PRESENT,
            MISSING
        }
    }

    private Channel() {
    }
}
