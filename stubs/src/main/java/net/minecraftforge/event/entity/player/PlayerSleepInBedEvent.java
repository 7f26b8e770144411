// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraftforge.event.entity.player;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class PlayerSleepInBedEvent extends PlayerEvent {
    private final Optional<BlockPos> pos;
    @Nullable
    private Player.BedSleepingProblem result;

    public PlayerSleepInBedEvent(Player player, Optional<BlockPos> pos) {
        super(player);
        this.pos = pos;
    }

    public Optional<BlockPos> getOptionalPos() {
        return pos;
    }

    /** A problem set here stops the player from sleeping; null lets the usual checks run. */
    public void setResult(@Nullable Player.BedSleepingProblem result) {
        this.result = result;
    }

    @Nullable
    public Player.BedSleepingProblem getResultStatus() {
        return result;
    }
}
