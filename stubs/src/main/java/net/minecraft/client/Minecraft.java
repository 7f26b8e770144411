// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.client;

import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;

import com.google.gson.JsonElement;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.locale.Language;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ClasspathResources;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.network.CustomPayloadEvent;

/**
 * The client: one per JVM, playing in the integrated server of the same JVM. Its player and level
 * mirror the local player's server side; it takes the packets the server kept on that player's
 * connection once a tick. The window is 427 by 240 GUI units at a GUI scale of 2, so a frame is an
 * 854 by 480 image.
 */
public class Minecraft {
    private static final Logger LOGGER = LoggerFactory.getLogger(Minecraft.class);
    private static final int GUI_WIDTH = 427;
    private static final int GUI_HEIGHT = 240;
    private static final int GUI_SCALE = 2;
    private static final String LANGUAGE_FILE = "lang/en_us.json";

    /** The open screen; null while the world is shown. */
    public Screen screen;
    /** The client's player; null while no world is loaded. */
    public LocalPlayer player;
    /** The level the client shows; null while no world is loaded. */
    public ClientLevel level;
    /** The local player's actions; null while no world is loaded. */
    public net.minecraft.client.multiplayer.MultiPlayerGameMode gameMode;
    public final Font font = new Font();
    private final SoundManager soundManager = new SoundManager();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final ReloadableResourceManager resourceManager = new ReloadableResourceManager();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private IntegratedServer singleplayerServer;

    private static final Minecraft INSTANCE = new Minecraft();

    private Minecraft() {
        resourceManager.registerReloadListener(blockEntityRenderDispatcher);
        loadLanguage();
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Shows the screen, laid out for the window, or the world when it is null. */
    public void setScreen(Screen screen) {
        Screen old = this.screen;
        this.screen = screen;
        if (old != null && old != screen) {
            old.removed();
        }
        if (screen != null) {
            screen.init(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }

    /** Queues the task for the client's main thread; it runs in the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /**
     * One client tick: the player and level follow the local player's server side, the packets
     * the server sent are handled in order (each with the tasks it queued), then the remaining
     * queued tasks run, the level's clock moves on and the screen ticks.
     */
    public void tick() {
        if (player != null) {
            followServerPlayer();
            for (Packet<?> packet : player.serverPlayer().connection.drainSentPackets()) {
                handlePacket(packet);
                runTasks();
            }
        }
        runTasks();
        if (level != null) {
            level.tick();
        }
        if (screen != null) {
            screen.tick();
        }
    }

    /**
     * Joins the integrated server as the player of the profile: the server places the player,
     * and this client takes that player and its level. Stand-in entry point of the host.
     */
    public LocalPlayer joinSingleplayer(IntegratedServer server, GameProfile profile) {
        if (player != null) {
            throw new IllegalStateException("The client is already in a world");
        }
        singleplayerServer = server;
        ServerPlayer serverPlayer = server.getPlayerList().placeNewPlayer(profile);
        level = new ClientLevel(serverPlayer.serverLevel());
        player = new LocalPlayer(level, serverPlayer);
        gameMode = new net.minecraft.client.multiplayer.MultiPlayerGameMode(this);
        LOGGER.info("{} joined the singleplayer world in {}", profile.getName(), level.dimension().location());
        return player;
    }

    /** Leaves the world: the screen closes, ClientPlayerNetworkEvent.LoggingOut is posted and the server logs the player out. */
    public void disconnect() {
        setScreen(null);
        if (player == null) {
            return;
        }
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        ServerPlayer serverPlayer = player.serverPlayer();
        player = null;
        level = null;
        gameMode = null;
        tasks.clear();
        singleplayerServer.getPlayerList().remove(serverPlayer);
        singleplayerServer = null;
    }

    /** The integrated server this client plays in; null while it plays in none. */
    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    /** Reloads the client's resources: the language, then every reload listener in order. */
    public CompletableFuture<Void> reloadResourcePacks() {
        loadLanguage();
        resourceManager.reload();
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Paints the current frame: a plain backdrop (sky blue in a world, dark grey without one) and
     * the open screen with the mouse at the given GUI position. Stand-in entry point of the host.
     */
    public BufferedImage renderFrame(int mouseX, int mouseY) {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        BufferedImage image = new BufferedImage(GUI_WIDTH * GUI_SCALE, GUI_HEIGHT * GUI_SCALE, BufferedImage.TYPE_INT_ARGB);
        GuiGraphics graphics = new GuiGraphics(image, GUI_SCALE);
        graphics.fill(0, 0, GUI_WIDTH, GUI_HEIGHT, level != null ? 0xFF78A7FF : 0xFF1E1E1E);
        if (screen != null) {
            screen.render(graphics, mouseX, mouseY, 0.0F);
        }
        graphics.flush();
        return image;
    }

    private void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    /**
     * The player follows the server's player of its id, made anew once that one respawned; the level
     * follows it into another dimension; the player takes its position and inventory.
     */
    private void followServerPlayer() {
        ServerPlayer current = singleplayerServer.getPlayerList().getPlayer(player.getUUID());
        if (current != null && current != player.serverPlayer()) {
            player = new LocalPlayer(level, current);
        }
        ServerLevel serverLevel = player.serverPlayer().serverLevel();
        if (level == null || level.serverLevel() != serverLevel) {
            level = new ClientLevel(serverLevel);
        }
        player.mirrorServerPlayer(level);
    }

    private void handlePacket(Packet<?> packet) {
        if (packet instanceof ClientboundCustomPayloadPacket payload) {
            payload.channel().receive(new FriendlyByteBuf(Unpooled.wrappedBuffer(payload.data())),
                    new CustomPayloadEvent.Context(null, this::execute));
        } else if (packet instanceof ClientboundOpenScreenPacket open) {
            openMenuScreen(open);
        } else if (packet instanceof ClientboundContainerClosePacket close) {
            if (player.containerMenu.containerId == close.containerId()) {
                player.clientSideCloseContainer();
            }
        } else if (packet instanceof ClientboundContainerSetDataPacket data) {
            if (player.containerMenu.containerId == data.containerId()) {
                player.containerMenu.setData(data.id(), data.value());
            }
        } else if (packet instanceof ClientboundSetTimePacket time) {
            level.setTimeFromServer(time.getGameTime(), time.getDayTime(), time.tickDayTime());
        } else if (packet instanceof ClientboundGameEventPacket event) {
            // START_RAINING changes nothing by itself: the rain level that follows it does.
            if (event.getEvent() == ClientboundGameEventPacket.STOP_RAINING) {
                level.setRainLevel(0.0F);
            } else if (event.getEvent() == ClientboundGameEventPacket.RAIN_LEVEL_CHANGE) {
                level.setRainLevel(event.getParam());
            } else if (event.getEvent() == ClientboundGameEventPacket.THUNDER_LEVEL_CHANGE) {
                level.setThunderLevel(event.getParam());
            }
        }
        // Other packets (block entity data) need nothing: the client level reads the server's blocks.
    }

    /** Builds the client's menu from the extra data and opens the screen registered for its type. */
    private void openMenuScreen(ClientboundOpenScreenPacket packet) {
        FriendlyByteBuf extraData = new FriendlyByteBuf(Unpooled.wrappedBuffer(packet.extraData()));
        AbstractContainerMenu menu = packet.type().create(packet.containerId(), player.getInventory(), extraData);
        Screen opened = MenuScreens.create(packet.type(), menu, player.getInventory(), packet.title());
        if (opened == null) {
            LOGGER.warn("No screen is registered for the menu {} ({})", packet.title().getString(), menu.getClass().getName());
            return;
        }
        player.containerMenu = menu;
        setScreen(opened);
    }

    /** Reads every assets/<namespace>/lang/en_us.json on the classpath into the language. */
    private void loadLanguage() {
        Map<String, String> entries = new LinkedHashMap<>();
        for (String name : ClasspathResources.list("assets")) {
            if (name.endsWith("/" + LANGUAGE_FILE) && name.chars().filter(character -> character == '/').count() == 3) {
                for (Map.Entry<String, JsonElement> entry : ClasspathResources.json(name).entrySet()) {
                    entries.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
        }
        Language.inject(new Language(entries));
        LOGGER.debug("Loaded {} translations", entries.size());
    }
}
