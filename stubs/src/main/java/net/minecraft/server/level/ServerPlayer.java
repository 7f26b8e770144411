// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.server.level;

import java.util.OptionalInt;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;

/**
 * A player on the server: its connection, its game mode and the host's actions for it
 * (gameMode), its open menu, and its place in a level.
 */
public class ServerPlayer extends Player {
    private int containerCounter;
    public final MinecraftServer server;
    /** The host's actions for this player: using items and blocks, breaking blocks. */
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile) {
        super(level, BlockPos.ZERO, 0.0F, gameProfile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public boolean isCreative() {
        return gameMode.isCreative();
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    /** Changes the game mode; false when the player is in that mode already. */
    public boolean setGameMode(GameType gameType) {
        if (gameMode.getGameModeForPlayer() == gameType) {
            return false;
        }
        gameMode.changeGameModeForPlayer(gameType);
        return true;
    }

    /** 4 for an operator of the server, else 0. */
    public int getPermissionLevel() {
        return server.getPlayerList().isOp(getGameProfile()) ? 4 : 0;
    }

    @Override
    public boolean hasPermissions(int level) {
        return getPermissionLevel() >= level;
    }

    /**
     * Opens the menu the provider makes under the next container id, closing any open one first,
     * and sends the client the menu's type, title and the extra data it builds its copy from.
     */
    public OptionalInt openMenu(MenuProvider provider, Consumer<FriendlyByteBuf> extraDataWriter) {
        if (containerMenu != inventoryMenu) {
            closeContainer();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        ByteBuf written = Unpooled.buffer();
        extraDataWriter.accept(new FriendlyByteBuf(written));
        byte[] bytes = new byte[written.readableBytes()];
        written.readBytes(bytes);
        containerMenu = menu;
        connection.send(new ClientboundOpenScreenPacket(containerCounter, menu.getType(), provider.getDisplayName(), bytes));
        menu.setSynchronizer((changed, id, value) ->
                connection.send(new ClientboundContainerSetDataPacket(changed.containerId, id, value)));
        return OptionalInt.of(containerCounter);
    }

    /**
     * The player's tick; an open menu that is no longer valid for the player is closed, as is the
     * client's screen, else its changes go to the client.
     */
    @Override
    public void tick() {
        super.tick();
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) {
            closeContainer();
        }
        containerMenu.broadcastChanges();
    }

    /** Closes the open menu and tells the client to close its screen. */
    @Override
    public void closeContainer() {
        connection.send(new ClientboundContainerClosePacket(containerMenu.containerId));
        doCloseContainer();
    }

    /** Closes the open menu on the server only, as when the client closed its screen. */
    public void doCloseContainer() {
        super.closeContainer();
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    /** Moves the player to the position and rotation, out of its level's players into the other level's if it changes. */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
        ServerLevel current = serverLevel();
        if (level != current) {
            current.removePlayerImmediately(this, RemovalReason.CHANGED_DIMENSION);
            setLevel(level);
            moveTo(x, y, z, yaw, pitch);
            level.addNewPlayer(this);
        } else {
            moveTo(x, y, z, yaw, pitch);
        }
    }

    /**
     * The player dies: its inventory and its experience drop where it is (not where they are
     * kept), and it waits to respawn. Stand-in entry point of the host.
     */
    public void die(DamageSource source) {
        dead = true;
        if (!isSpectator()) {
            dropEquipment();
            int experience = getBaseExperienceReward();
            if (experience > 0) {
                serverLevel().addFreshEntity(new ExperienceOrb(serverLevel(), getX(), getY(), getZ(), experience));
            }
        }
    }

    /**
     * Takes over the old entity's id, game mode, connection, and its inventory and experience level
     * when everything is kept or the keepInventory rule holds.
     */
    public void restoreFrom(ServerPlayer original, boolean keepEverything) {
        setUUID(original.getUUID());
        connection = original.connection;
        gameMode.changeGameModeForPlayer(original.gameMode.getGameModeForPlayer());
        if (keepEverything || serverLevel().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) {
            experienceLevel = original.experienceLevel;
            for (int slot = 0; slot < getInventory().items.size(); slot++) {
                getInventory().items.set(slot, original.getInventory().items.get(slot));
            }
            getInventory().offhand.set(0, original.getInventory().offhand.get(0));
            getInventory().selected = original.getInventory().selected;
        }
    }

    /** Besides the player's own data: its game mode and the dimension it is in. */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("playerGameType", gameMode.getGameModeForPlayer().name());
        tag.putString("Dimension", level().dimension().location().toString());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        for (GameType type : GameType.values()) {
            if (type.name().equals(tag.getString("playerGameType"))) {
                gameMode.changeGameModeForPlayer(type);
            }
        }
    }
}
