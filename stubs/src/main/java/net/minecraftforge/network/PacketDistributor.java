// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/** Who a message goes to; the argument type says what names the receivers. */
public final class PacketDistributor<T> {
    /** From the client to the server. */
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>("SERVER");
    /** To one player. */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>("PLAYER");
    /** To every player that tracks a chunk. */
    public static final PacketDistributor<LevelChunk> TRACKING_CHUNK = new PacketDistributor<>("TRACKING_CHUNK");

    private final String name;

    private PacketDistributor(String name) {
        this.name = name;
    }

    public PacketTarget with(T argument) {
        return new PacketTarget(this, argument);
    }

    public PacketTarget noArg() {
        return new PacketTarget(this, null);
    }

    @Override
    public String toString() {
        return name;
    }

    /** Chunks from a player's chunk within which the player tracks a chunk. */
    private static final int VIEW_DISTANCE = 10;

    /** A distributor with its argument: the receivers of one send. */
    public record PacketTarget(PacketDistributor<?> distributor, Object argument) {
        /**
         * The players a client-bound send reaches: the one player, or the players in the chunk's
         * level within the view distance of the chunk.
         */
        public List<ServerPlayer> receivers() {
            if (distributor == PLAYER) {
                return List.of((ServerPlayer) argument);
            }
            if (distributor == TRACKING_CHUNK) {
                LevelChunk chunk = (LevelChunk) argument;
                if (!(chunk.getLevel() instanceof ServerLevel level)) {
                    return List.of();
                }
                ChunkPos position = chunk.getPos();
                List<ServerPlayer> tracking = new ArrayList<>();
                for (ServerPlayer player : level.players()) {
                    ChunkPos at = new ChunkPos(player.blockPosition());
                    if (Math.abs(at.x - position.x) <= VIEW_DISTANCE && Math.abs(at.z - position.z) <= VIEW_DISTANCE) {
                        tracking.add(player);
                    }
                }
                return tracking;
            }
            return List.of();
        }
    }
}
