// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.server.players;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * The players logged in to a server. Each player is kept in {@code <world>/playerdata/<uuid>.dat}:
 * position, rotation, dimension, inventory, persistent data and game mode.
 */
public class PlayerList {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<UUID> ops = new HashSet<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    @Nullable
    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(id)) {
                return player;
            }
        }
        return null;
    }

    /**
     * Logs the player of the profile in: read from its file when there is one (into the level
     * it was saved in, the overworld when that level is gone), else on the ground at the
     * overworld's spawn. It joins its level and PlayerLoggedInEvent is posted. Stand-in entry
     * point of the host.
     */
    public ServerPlayer placeNewPlayer(GameProfile profile) {
        ServerLevel overworld = server.overworld();
        CompoundTag saved = read(profile.getId());
        ServerLevel savedLevel = null;
        if (saved != null) {
            ResourceLocation dimension = ResourceLocation.tryParse(saved.getString("Dimension"));
            savedLevel = dimension == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, dimension));
        }
        ServerLevel level = savedLevel != null ? savedLevel : overworld;
        ServerPlayer player = new ServerPlayer(server, level, profile);
        if (saved != null) {
            player.load(saved);
        }
        if (savedLevel == null) {
            BlockPos spawn = overworld.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, overworld.getSharedSpawnPos());
            player.moveTo(spawn.getX() + 0.5D, spawn.getY(), spawn.getZ() + 0.5D, 0.0F, 0.0F);
        }
        players.add(player);
        level.addNewPlayer(player);
        LOGGER.info("{} joined the game at ({}, {}, {}) in {}", profile.getName(), player.getX(), player.getY(),
                player.getZ(), level.dimension().location());
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /**
     * Logs the player out: PlayerLoggedOutEvent is posted, the open menu closes, the player is
     * saved and leaves its level and the list. Stand-in entry point of the host.
     */
    public void remove(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        if (player.containerMenu != player.inventoryMenu) {
            player.doCloseContainer();
        }
        save(player);
        player.serverLevel().removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
        LOGGER.info("{} left the game", player.getGameProfile().getName());
    }

    /** Logs every player out, as the server stops. Stand-in entry point of the host. */
    public void removeAll() {
        for (ServerPlayer player : List.copyOf(players)) {
            remove(player);
        }
    }

    /** Writes every logged-in player to its file. */
    public void saveAll() {
        for (ServerPlayer player : players) {
            save(player);
        }
    }

    /**
     * Replaces the player with a new entity on the ground at the overworld's spawn: the new one
     * takes over the old one's id, game mode and connection, and its inventory when everything is
     * kept (or the keepInventory rule holds). PlayerEvent.Clone and then PlayerRespawnEvent are
     * posted.
     */
    public ServerPlayer respawn(ServerPlayer player, boolean keepEverything) {
        ServerLevel overworld = server.overworld();
        ServerPlayer respawned = new ServerPlayer(server, overworld, player.getGameProfile());
        respawned.restoreFrom(player, keepEverything);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(respawned, player));
        player.serverLevel().removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
        players.remove(player);
        BlockPos spawn = overworld.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, overworld.getSharedSpawnPos());
        respawned.moveTo(spawn.getX() + 0.5D, spawn.getY(), spawn.getZ() + 0.5D, 0.0F, 0.0F);
        players.add(respawned);
        overworld.addNewPlayer(respawned);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(respawned));
        return respawned;
    }

    /** Makes the profile's player an operator (permission level 4) while the server runs. */
    public void op(GameProfile profile) {
        ops.add(profile.getId());
    }

    public boolean isOp(GameProfile profile) {
        return ops.contains(profile.getId());
    }

    private Path file(UUID id) {
        return server.getWorldPath().resolve("playerdata").resolve(id + ".dat");
    }

    private void save(ServerPlayer player) {
        try {
            Path file = file(player.getUUID());
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(player.saveWithoutId(new CompoundTag()), file);
        } catch (IOException exception) {
            throw new UncheckedIOException("Could not save player " + player.getGameProfile().getName(), exception);
        }
    }

    @Nullable
    private CompoundTag read(UUID id) {
        Path file = file(id);
        if (!Files.exists(file)) {
            return null;
        }
        try {
            return NbtIo.readCompressed(file);
        } catch (IOException exception) {
            throw new UncheckedIOException("Could not read player data " + file, exception);
        }
    }
}
