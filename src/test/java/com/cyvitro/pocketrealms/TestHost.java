package com.cyvitro.pocketrealms;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.cyvitro.pocketrealms.creation.RealmDraftService;
import com.cyvitro.pocketrealms.creation.RealmSizeTier;
import com.cyvitro.pocketrealms.door.RealmDoorState;
import com.cyvitro.pocketrealms.door.entity.RealmDoorBlockEntity;
import com.cyvitro.pocketrealms.menu.RealmCreationMenu;
import com.cyvitro.pocketrealms.network.packet.ServerboundRealmDraftPacket;
import com.cyvitro.pocketrealms.realm.data.PocketRealmSavedData;
import com.cyvitro.pocketrealms.realm.generation.RealmGenerationSavedData;
import com.cyvitro.pocketrealms.realm.lifecycle.RealmLifecycleState;
import com.cyvitro.pocketrealms.registry.ModItems;
import com.cyvitro.pocketrealms.screen.ScrollableChecklist;
import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;

/** The host's start, shared by the tests: the mod loaded once, a singleplayer world in a folder, a local player. */
public final class TestHost {
    private TestHost() {
    }

    /** Loads the mod (once per JVM, as the singleplayer client) and starts an integrated server on the world folder. */
    public static IntegratedServer start(Path worldDir) {
        ModLoader.loadMods(Dist.CLIENT);
        IntegratedServer server = new IntegratedServer(worldDir);
        server.start();
        return server;
    }

    /** The local player joins the server's world; returns its server-side player. */
    public static ServerPlayer join(IntegratedServer server, String name) {
        GameProfile profile = profile(name);
        Minecraft.getInstance().joinSingleplayer(server, profile);
        return server.getPlayerList().getPlayer(profile.getId());
    }

    /** The profile of the offline player with this name. */
    public static GameProfile profile(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    public static void tick(IntegratedServer server, int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            server.tickServer();
        }
    }

    /** Saves and stops the server, then starts a new one on the same world folder. */
    public static IntegratedServer restart(IntegratedServer server) {
        server.stopServer();
        return start(server.getWorldPath());
    }

    /** A realm a player created: its id, the lower half of its exterior door and that door's id. */
    public record CreatedRealm(UUID realmId, BlockPos door, UUID doorId) {
    }

    /**
     * The player creates a READY COMPACT realm the way a player does: a realm door is put in its selected hotbar slot
     * and placed on the ground at the first free spot two or more blocks east of the player; the player sneak-uses it
     * with an empty hand, picks "compact" on the size page, saves, validates and creates it — on the client's
     * RealmCreationScreen when the player is the local player, else by sending the screen's packets as that player —
     * and the server ticks until the realm and its door are READY (about 150 ticks).
     */
    public static CreatedRealm createCompactRealm(IntegratedServer server, ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        BlockPos door = submitCompactRealm(server, player);
        RealmDoorBlockEntity exterior = (RealmDoorBlockEntity) level.getBlockEntity(door);
        for (int tick = 0; tick < 4000; tick++) {
            UUID realmId = exterior.binding().realmId();
            if (realmId != null && exterior.binding().state() == RealmDoorState.READY
                    && PocketRealmSavedData.get(server).getRealm(realmId).orElseThrow().lifecycleState()
                    == RealmLifecycleState.READY) {
                return new CreatedRealm(realmId, door, exterior.binding().doorId());
            }
            server.tickServer();
        }
        throw new IllegalStateException("The realm behind the door at " + door + " did not become READY: "
                + exterior.binding().state());
    }

    /**
     * The first part of {@link #createCompactRealm}: places the door and submits the COMPACT draft from the screen (or
     * its packets); the generation job is queued and the door VALIDATING. Returns the door's lower half.
     */
    public static BlockPos submitCompactRealm(IntegratedServer server, ServerPlayer player) {
        BlockPos door = placeRealmDoor(player);
        sneakUse(player, door);
        if (!(player.containerMenu instanceof RealmCreationMenu menu)) {
            throw new IllegalStateException("Sneak-using the realm door at " + door + " opened no creation menu");
        }
        UUID doorId = menu.doorId();
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null && minecraft.player.serverPlayer() == player) {
            validateCompactDraftOnScreen(server, minecraft);
            click(minecraft, "Create pocket realm");
            tick(server, 2);
        } else {
            send(server, player, ServerboundRealmDraftPacket.Action.UPDATE, doorId,
                    menu.configuration().withSize(RealmSizeTier.COMPACT, 256, 256));
            send(server, player, ServerboundRealmDraftPacket.Action.VALIDATE, doorId, null);
            send(server, player, ServerboundRealmDraftPacket.Action.SUBMIT, doorId, null);
        }
        if (RealmGenerationSavedData.get(server).getByDoor(doorId).isEmpty()) {
            throw new IllegalStateException("The realm draft of the door at " + door + " was not submitted");
        }
        return door;
    }

    /**
     * On the creation screen the local player has just opened: picks COMPACT on the Size page, saves it, and validates
     * the draft from the Preview page.
     */
    public static void validateCompactDraftOnScreen(IntegratedServer server, Minecraft minecraft) {
        tick(server, 1);
        click(minecraft, ">");
        clickOption(minecraft, 0, RealmSizeTier.COMPACT.ordinal());
        click(minecraft, "Save section changes");
        tick(server, 2);
        click(minecraft, "<");
        click(minecraft, "<");
        click(minecraft, "Validate configuration");
        tick(server, 2);
    }

    /**
     * The player places a new realm door from its selected hotbar slot on the ground at the first free spot two or more
     * blocks east of it; the hand is left empty. Returns the door's lower half.
     */
    public static BlockPos placeRealmDoor(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        BlockPos door = player.blockPosition().offset(2, 0, 0);
        while (!level.getBlockState(door).isAir() || !level.getBlockState(door.above()).isAir()) {
            door = door.east();
        }
        player.getInventory().items.set(player.getInventory().selected, new ItemStack(ModItems.REALM_DOOR.get()));
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(door.below()).add(0, 0.5, 0), Direction.UP, door.below(), false));
        player.getInventory().items.set(player.getInventory().selected, ItemStack.EMPTY);
        return door;
    }

    /** The player sneak-uses the block at this position with an empty main hand. */
    public static InteractionResult sneakUse(ServerPlayer player, BlockPos position) {
        player.setShiftKeyDown(true);
        try {
            return player.gameMode.useItemOn(player, player.serverLevel(), player.getMainHandItem(),
                    InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(position), Direction.WEST, position, false));
        } finally {
            player.setShiftKeyDown(false);
        }
    }

    /** Puts the stack into the player's selected hotbar slot. */
    public static void hold(ServerPlayer player, ItemStack stack) {
        player.getInventory().items.set(player.getInventory().selected, stack);
    }

    /** The player uses this face of the block with what it holds. */
    public static void use(ServerPlayer player, ServerLevel level, BlockPos pos, Direction face) {
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5,
                        face.getStepZ() * 0.5), face, pos, false));
    }

    /** The player uses the block with an empty hand. */
    public static InteractionResult use(ServerPlayer player, BlockPos position) {
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        return player.gameMode.useItemOn(player, player.serverLevel(), ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(position), Direction.UP, position, false));
    }

    /** The player steps through the open doorway along its facing, a server tick after each step. */
    public static void walkThrough(ServerPlayer player, BlockPos lower) {
        Direction facing = player.serverLevel().getBlockState(lower).getValue(DoorBlock.FACING);
        Vec3 step = new Vec3(facing.getStepX(), 0, facing.getStepZ()).scale(0.8);
        Vec3 center = Vec3.atBottomCenterOf(lower);
        walkTo(player, center.subtract(step));
        walkTo(player, center.add(step.x, step.y, step.z));
    }

    /** The player moves to the position; the player's server ticks once. */
    public static void walkTo(ServerPlayer player, Vec3 target) {
        player.moveTo(target.x, target.y, target.z, player.getYRot(), 0.0F);
        player.server.tickServer();
    }

    /** The text of the last message shown to the player. */
    public static String lastMessage(Player player) {
        List<Component> messages = player.getClientMessages();
        return messages.get(messages.size() - 1).getString();
    }

    /** Clicks the button with this label on the client's screen. */
    public static void click(Minecraft minecraft, String label) {
        Button button = minecraft.screen.children().stream()
                .filter(child -> child instanceof Button found && found.getMessage().getString().equals(label))
                .map(Button.class::cast).findFirst()
                .orElseThrow(() -> new IllegalStateException("No button " + label + " on " + minecraft.screen));
        minecraft.screen.mouseClicked(button.getX() + 2, button.getY() + 2, 0);
        minecraft.screen.mouseReleased(button.getX() + 2, button.getY() + 2, 0);
    }

    /**
     * Clicks row {@code row} (0 = first option) of the {@code list}-th checklist on the client's screen, scrolling the
     * list with the mouse wheel first until the row is in view.
     */
    public static void clickOption(Minecraft minecraft, int list, int row) {
        ScrollableChecklist checklist = minecraft.screen.children().stream()
                .filter(ScrollableChecklist.class::isInstance).map(ScrollableChecklist.class::cast)
                .skip(list).findFirst().orElseThrow();
        while (checklist.scrollAmount() + 100 < row * 18 + 18 && checklist.scrollAmount() < checklist.maximumScroll()) {
            minecraft.screen.mouseScrolled(checklist.getX() + 20, checklist.getY() + 9, 0, -1);
        }
        double y = checklist.getY() + row * 18 - checklist.scrollAmount() + 9;
        minecraft.screen.mouseClicked(checklist.getX() + 20, y, 0);
        minecraft.screen.mouseReleased(checklist.getX() + 20, y, 0);
    }

    /** Sends a draft request as this player (the draft's current revision) and runs one tick. */
    private static void send(IntegratedServer server, ServerPlayer player, ServerboundRealmDraftPacket.Action action,
            UUID doorId, com.cyvitro.pocketrealms.creation.RealmDraftConfiguration configuration) {
        long revision = RealmDraftService.get(server).getDraft(player, doorId).orElseThrow().revision();
        ServerboundRealmDraftPacket.handle(new ServerboundRealmDraftPacket(action, doorId, revision, configuration),
                new CustomPayloadEvent.Context(player, server::execute));
        tick(server, 1);
    }
}
