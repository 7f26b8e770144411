/*
 * Integration tests on one integrated server and one player, started through TestHost, with drafts
 * set to expire after 30 seconds. Before each test, the player moves one chunk further along Z so
 * that placed doors land on fresh ground. After each test, any open screen is closed with Escape
 * and the server is ticked so that it sees the close. Tests drive the creation screen by clicking
 * ">"/"<" page buttons, options by group and index, and labelled buttons. They tick the server so
 * packets and replies arrive, then read the server-side draft through RealmDraftService. shownText
 * renders the open screen off-screen, collects every string it draws, and fails if any string
 * overlaps a button other than that button's own label.
 */
package com.cyvitro.pocketrealms.creation;

import static com.cyvitro.pocketrealms.TestHost.lastMessage;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.cyvitro.pocketrealms.TestHost;
import com.cyvitro.pocketrealms.door.entity.RealmDoorBlockEntity;
import com.cyvitro.pocketrealms.menu.RealmCreationMenu;
import com.cyvitro.pocketrealms.network.PocketRealmsNetwork;
import com.cyvitro.pocketrealms.network.packet.ServerboundRealmDraftPacket;
import com.cyvitro.pocketrealms.screen.RealmCreationScreen;
import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The creation screen opened from a realm door, drafts saved and validated from it, and
 * drafts expiring; the server's structures on the Resources page, and the screen closed out of the door's
 * reach. One world (drafts expire after 30 seconds) and its local player for the class.
 */
class RealmDraftScreenTest {
    /**
     * Default drafts use this as their biome.
     */
    private static final ResourceLocation PLAINS = ResourceLocation.fromNamespaceAndPath("minecraft", "plains");

    /**
     * Static, so one world directory serves the whole class.
     */
    @TempDir
    static Path world;
    private static IntegratedServer server;
    private static ServerPlayer player;
    /**
     * Counts tests so each one gets its own strip of ground.
     */
    private static int spot;
    private final Minecraft minecraft = Minecraft.getInstance();

    @BeforeAll
    static void startWorld() throws IOException {
        // The config must be in place before the server starts; 30 seconds is 600 ticks.
        Files.createDirectories(world.resolve("serverconfig"));
        Files.writeString(world.resolve("serverconfig/pocketrealms-server.toml"),
                "[creation]\ndraftExpirationSeconds = 30\n");
        server = TestHost.start(world);
        player = TestHost.join(server, "Drafter");
    }

    @AfterAll
    static void stopWorld() {
        server.stopServer();
    }

    /** Each test works on fresh ground, so its doors stay within reach. */
    @BeforeEach
    void moveToFreshGround() {
        spot++;
        // Z is 0.5 + 16 × spot, so the first test stands at 16.5, the next at 32.5, and so on.
        player.teleportTo(player.serverLevel(), 0.5, player.getY(), 0.5 + 16 * spot, 0.0F, 0.0F);
        TestHost.tick(server, 1);
    }

    @AfterEach
    void closeScreen() {
        if (minecraft.screen != null) {
            // 256 is the Escape key code; this closes a screen a failed test left open.
            minecraft.screen.keyPressed(256, 0, 0);
        }
        TestHost.tick(server, 1);
    }

    @Test
    void sneakUsingTheOwnUnboundDoorOpensTheCreationScreenAndOtherDoorsRefuse() {
        BlockPos door = TestHost.placeRealmDoor(player);
        // Sneak-using the upper half of the door opens the screen too.
        assertEquals(InteractionResult.CONSUME, TestHost.sneakUse(player, door.above()));
        TestHost.tick(server, 1);

        assertInstanceOf(RealmCreationScreen.class, minecraft.screen);
        RealmCreationMenu menu = assertInstanceOf(RealmCreationMenu.class, minecraft.player.containerMenu);
        // The menu reports the lower door position.
        assertEquals(door, menu.lowerPosition());
        assertEquals(doorId(door), menu.doorId());
        assertEquals(0L, menu.revision());
        assertEquals(RealmDraftConfiguration.defaults(PLAINS), menu.configuration());
        // The menu offers every structure registered on the server, sorted by identifier string.
        assertEquals(server.registryAccess().registryOrThrow(Registries.STRUCTURE).keySet().stream()
                .sorted(Comparator.comparing(ResourceLocation::toString)).toList(), menu.availableStructures());
        assertInstanceOf(RealmCreationMenu.class, player.containerMenu);
        // The second argument prints what was drawn if the assertion fails.
        assertTrue(shownText().contains("Size: standard (512 x 512)"), shownText().toString());
        minecraft.screen.keyPressed(256, 0, 0);
        TestHost.tick(server, 1);

        // An offline-style UUID derived from the name, so the neighbour needs no account.
        ServerPlayer other = server.getPlayerList().placeNewPlayer(
                new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Neighbour".getBytes()), "Neighbour"));
        other.teleportTo(player.serverLevel(), player.getX(), player.getY(), player.getZ(), 0.0F, 0.0F);
        BlockPos othersDoor = TestHost.placeRealmDoor(other);
        // Sneak-using a door placed by another player is refused.
        assertEquals(InteractionResult.FAIL, TestHost.sneakUse(player, othersDoor));

        BlockPos boundDoor = TestHost.createCompactRealm(server, player).door();
        // A door already bound to a realm is refused too.
        assertEquals(InteractionResult.FAIL, TestHost.sneakUse(player, boundDoor));
        TestHost.tick(server, 1);
        assertFalse(player.containerMenu instanceof RealmCreationMenu);
        assertNull(minecraft.screen);
        // The server is shared across the class, so the extra player is removed.
        server.getPlayerList().remove(other);
    }

    @Test
    void savingSectionChangesUpdatesTheDraftAndAnOldRevisionIsStale() {
        BlockPos door = openCreationScreen();
        UUID doorId = doorId(door);
        TestHost.click(minecraft, ">");
        // Page 1 holds the size tiers; option index equals enum ordinal.
        TestHost.clickOption(minecraft, 0, RealmSizeTier.COMPACT.ordinal());
        // Five more clicks reach page 6, where the gameplay rules are.
        for (int page = 1; page < 6; page++) {
            TestHost.click(minecraft, ">");
        }
        TestHost.clickOption(minecraft, 0, RealmCreationOptions.GameplayRule.PVP.ordinal());
        TestHost.click(minecraft, "Save section changes");
        TestHost.tick(server, 1);

        assertEquals("Realm draft accepted.", lastMessage(minecraft.player));
        RealmDraft draft = draft(doorId);
        // The first accepted save moves the revision from 0 to 1; the width of 256 follows from
        // the compact tier.
        assertEquals(1L, draft.revision());
        assertEquals(RealmSizeTier.COMPACT, draft.configuration().sizeTier());
        assertEquals(256, draft.configuration().width());
        assertTrue(draft.configuration().gameplayRules().contains(RealmCreationOptions.GameplayRule.PVP));
        assertTrue(shownText().contains("All changes saved"));

        // The screen sends its next change with the revision the server answered.
        TestHost.clickOption(minecraft, 0, RealmCreationOptions.GameplayRule.KEEP_INVENTORY.ordinal());
        TestHost.click(minecraft, "Save section changes");
        TestHost.tick(server, 1);
        assertEquals("Realm draft accepted.", lastMessage(minecraft.player));
        assertEquals(2L, draft(doorId).revision());

        // Sends revision 1 by hand, although the server is already at 2.
        PocketRealmsNetwork.sendToServer(new ServerboundRealmDraftPacket(ServerboundRealmDraftPacket.Action.UPDATE,
                doorId, 1L, RealmDraftConfiguration.defaults(PLAINS)));
        TestHost.tick(server, 1);
        assertEquals("The realm draft changed meanwhile; try again.", lastMessage(minecraft.player));
        assertEquals(2L, draft(doorId).revision());
        // The stale update left the saved configuration as it was.
        assertTrue(draft(doorId).configuration().gameplayRules().contains(RealmCreationOptions.GameplayRule.KEEP_INVENTORY));
    }

    @Test
    void validatingMarksAValidDraftValidatedAndShowsTheIssuesOfAnInvalidOne() {
        BlockPos door = openCreationScreen();
        // "<" from page 0 wraps to a page with the Validate button.
        TestHost.click(minecraft, "<");
        TestHost.click(minecraft, "Validate configuration");
        TestHost.tick(server, 1);
        assertEquals("Realm draft accepted.", lastMessage(minecraft.player));
        assertEquals(RealmDraftStatus.VALIDATED, draft(doorId(door)).status());
        assertTrue(shownText().contains("Ready to create."), shownText().toString());
        minecraft.screen.keyPressed(256, 0, 0);
        TestHost.tick(server, 1);

        // Void terrain, then a natural feature ticked again.
        door = openCreationScreen();
        // Page 3 holds the terrain presets, and the next page holds the world features.
        goToPage(0, 3);
        TestHost.clickOption(minecraft, 0, RealmTerrainPreset.VOID.ordinal());
        TestHost.click(minecraft, ">");
        TestHost.clickOption(minecraft, 0, RealmWorldFeature.CAVES.ordinal());
        TestHost.click(minecraft, "Save section changes");
        TestHost.tick(server, 1);
        // Returns from page 4 to a page with Validate, going forward through the wrap.
        goToPage(4, 10);
        TestHost.click(minecraft, "Validate configuration");
        TestHost.tick(server, 1);
        String voidFeatures = "Void terrain cannot enable natural features or structures.";
        // The chat message is the issue's full text.
        assertEquals(voidFeatures, lastMessage(minecraft.player));
        // The panel cuts the line to its width.
        assertTrue(shownText().contains("Void terrain cannot enable natural features"), shownText().toString());
        RealmDraft draft = draft(doorId(door));
        assertEquals(RealmDraftStatus.EDITING, draft.status());
        assertEquals(List.of("terrain.void_features"), codes(draft));
        minecraft.screen.keyPressed(256, 0, 0);
        TestHost.tick(server, 1);

        // The void biome mode lets the last biome go.
        door = openCreationScreen();
        goToPage(0, 2);
        // Group 0 is the biome mode and group 1 the biome list, indexed in identifier-string order
        // like the sorted list below.
        TestHost.clickOption(minecraft, 0, RealmBiomeMode.VOID.ordinal());
        List<ResourceLocation> biomes = new ArrayList<>(minecraft.level.registryAccess()
                .registryOrThrow(Registries.BIOME).keySet());
        biomes.sort(Comparator.comparing(ResourceLocation::toString));
        // Unticks PLAINS, the only biome in the default draft.
        TestHost.clickOption(minecraft, 1, biomes.indexOf(PLAINS));
        TestHost.click(minecraft, "Save section changes");
        TestHost.tick(server, 1);
        // Saving accepts an empty biome list; only validation refuses it.
        assertEquals(List.of(), draft(doorId(door)).configuration().biomes());
        goToPage(2, 11);
        TestHost.click(minecraft, "Validate configuration");
        TestHost.tick(server, 1);
        assertEquals("At least one biome identity is required.", lastMessage(minecraft.player));
        assertEquals(List.of("biome.required"), codes(draft(doorId(door))));
        assertTrue(shownText().contains("Validate before creating."), shownText().toString());
    }

    @Test
    void theResourcesPageListsTheServersStructuresAndATickedOneIsSavedAndValid() {
        BlockPos door = openCreationScreen();
        goToPage(0, 7);
        assertTrue(shownText().containsAll(List.of("minecraft:desert_pyramid", "minecraft:stronghold",
                "minecraft:village_plains")), shownText().toString());
        // The option at index 1 on this page is expected to be minecraft:stronghold.
        TestHost.clickOption(minecraft, 0, 1);
        TestHost.click(minecraft, "Save section changes");
        TestHost.tick(server, 1);
        assertEquals(Set.of(ResourceLocation.withDefaultNamespace("stronghold")),
                draft(doorId(door)).configuration().structures());

        goToPage(7, 10);
        TestHost.click(minecraft, "Validate configuration");
        TestHost.tick(server, 1);
        // Stronghold is registered on the server, so the draft validates.
        assertEquals(RealmDraftStatus.VALIDATED, draft(doorId(door)).status());
    }

    @Test
    void walkingOutOfTheDoorsReachClosesTheCreationMenuAndScreen() {
        BlockPos door = openCreationScreen();
        // 7 blocks from the door keeps the menu open, and 9 blocks closes it, so the reach limit
        // lies between the two.
        TestHost.walkTo(player, Vec3.atBottomCenterOf(door).add(0, 0, 7));
        assertInstanceOf(RealmCreationMenu.class, player.containerMenu);
        TestHost.walkTo(player, Vec3.atBottomCenterOf(door).add(0, 0, 9));
        // Closing a container puts the player back on their own inventory menu.
        assertSame(player.inventoryMenu, player.containerMenu);
        assertNull(minecraft.screen);
    }

    @Test
    void aDraftLeftOpenPastItsLifetimeIsPurgedAndALaterSaveFindsNothing() {
        BlockPos door = openCreationScreen();
        UUID doorId = doorId(door);
        long opened = server.overworld().getGameTime();
        // 620 ticks runs past the 600-tick lifetime.
        TestHost.tick(server, 30 * 20 + 20);
        assertTrue(server.overworld().getGameTime() >= opened + 30 * 20);

        // The screen is still open on the client, so it can send a save for the purged draft.
        TestHost.click(minecraft, ">");
        TestHost.clickOption(minecraft, 0, RealmSizeTier.COMPACT.ordinal());
        TestHost.click(minecraft, "Save section changes");
        TestHost.tick(server, 1);
        assertEquals("That realm draft no longer exists.", lastMessage(minecraft.player));
        assertTrue(RealmDraftService.get(server).getDraft(player, doorId).isEmpty());
    }

    private BlockPos openCreationScreen() {
        BlockPos door = TestHost.placeRealmDoor(player);
        // Sneak-uses the lower half of a fresh door and requires the creation screen to open.
        assertEquals(InteractionResult.CONSUME, TestHost.sneakUse(player, door));
        TestHost.tick(server, 1);
        assertInstanceOf(RealmCreationScreen.class, minecraft.screen);
        return door;
    }

    /** Turns the pages forward with ">" from one page to another. */
    private void goToPage(int from, int to) {
        // Steps wrap through 12 pages, so from 7 to 10 takes 3 clicks and from 2 to 11 takes 9. A
        // target outside 0–11 never ends the loop.
        for (int page = from; page != to; page = (page + 1) % 12) {
            TestHost.click(minecraft, ">");
        }
    }

    private UUID doorId(BlockPos door) {
        // Reads the door ID from the server-side block entity's binding.
        return ((RealmDoorBlockEntity) player.serverLevel().getBlockEntity(door)).binding().doorId();
    }

    private RealmDraft draft(UUID doorId) {
        // Fails the test when the player has no draft for the door.
        return RealmDraftService.get(server).getDraft(player, doorId).orElseThrow();
    }

    private static List<String> codes(RealmDraft draft) {
        return draft.validation().issues().stream().map(RealmValidationIssue::code).toList();
    }

    /** The texts the open screen paints; none but a button's own label is painted over a button. */
    private List<String> shownText() {
        List<String> texts = new ArrayList<>();
        // An 854 x 480 off-screen target; drawing is captured through the override below.
        GuiGraphics graphics = new GuiGraphics(new BufferedImage(854, 480, BufferedImage.TYPE_INT_ARGB), 2.0F) {
            @Override
            public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
                texts.add(text);
                // Maps the string's origin through the current pose, so the overlap check uses
                // screen coordinates.
                Vector3f at = pose().last().pose().transformPosition(x, y, 0.0F, new Vector3f());
                minecraft.screen.children().stream().filter(Button.class::isInstance).map(Button.class::cast)
                        .filter(button -> !button.getMessage().getString().equals(text))
                        .filter(button -> at.x < button.getX() + button.getWidth() && at.x + font.width(text) > button.getX()
                                && at.y < button.getY() + button.getHeight() && at.y + 9 > button.getY())
                        .findFirst().ifPresent(button -> fail("'" + text + "' is painted over " + button.getMessage().getString()));
                return super.drawString(font, text, x, y, color, dropShadow);
            }
        };
        // Mouse at -1, -1 so no widget is hovered.
        minecraft.screen.render(graphics, -1, -1, 0.0F);
        return texts;
    }
}
