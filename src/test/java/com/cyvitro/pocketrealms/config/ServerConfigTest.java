/*
 * Writes a config file into a named world folder under a temporary directory and starts a server
 * on it to see which values the mod uses. The first test sets a cap of zero realms and follows the
 * creation screen: the draft validates, but creating it is refused, no realm is stored and the
 * door stays unbound. It then starts a world with no config file and checks the defaults. The
 * second test feeds values just outside and on the edges of their ranges and checks which ones
 * hold.
 */
package com.cyvitro.pocketrealms.config;

import static com.cyvitro.pocketrealms.TestHost.lastMessage;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.cyvitro.pocketrealms.TestHost;
import com.cyvitro.pocketrealms.door.RealmDoorState;
import com.cyvitro.pocketrealms.door.entity.RealmDoorBlockEntity;
import com.cyvitro.pocketrealms.menu.RealmCreationMenu;
import com.cyvitro.pocketrealms.realm.data.PocketRealmSavedData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The world's serverconfig/pocketrealms-server.toml sets the values the mod uses. */
class ServerConfigTest {
    @TempDir
    Path worlds;

    @Test
    void theWorldsConfigFileSetsTheValuesAndNoFileGivesTheDefaults() throws IOException {
        // A cap of 0 gives the player no realm at all.
        IntegratedServer server = TestHost.start(world("limited", "[realms]\nmaxRealmsPerPlayer = 0\n"));
        try {
            ServerPlayer player = TestHost.join(server, "Builder");
            BlockPos door = TestHost.placeRealmDoor(player);
            TestHost.sneakUse(player, door);
            Minecraft minecraft = Minecraft.getInstance();
            TestHost.validateCompactDraftOnScreen(server, minecraft);
            // Validation accepts the draft, so the cap only takes effect when the realm is
            // created.
            assertEquals("Realm draft accepted.", lastMessage(minecraft.player));
            TestHost.click(minecraft, "Create pocket realm");
            TestHost.tick(server, 2);

            // Creation is refused with this message, no realm is stored, and the door keeps its
            // unbound state.
            assertEquals("The realm draft is not valid.", lastMessage(minecraft.player));
            assertEquals(List.of(), PocketRealmSavedData.get(server).realms());
            assertEquals(RealmDoorState.UNBOUND,
                    ((RealmDoorBlockEntity) player.serverLevel().getBlockEntity(door)).binding().state());
        } finally {
            server.stopServer();
        }

        // No config file is written for this folder, so every value asserted below is its default.
        server = TestHost.start(worlds.resolve("plain"));
        try {
            assertEquals(8, PocketRealmsServerConfig.MAX_REALMS_PER_PLAYER.get());
            assertEquals(4096, PocketRealmsServerConfig.CELL_SIZE.get());
            assertEquals(900, PocketRealmsServerConfig.DRAFT_EXPIRATION_SECONDS.get());
            assertEquals(List.of("gravestone"), PocketRealmsServerConfig.DEATH_RULE_OVERRIDE_MODS.get());
        } finally {
            server.stopServer();
        }
    }

    /**
     * Values outside their ranges are not used (the default stands in), values on the edges are, and keys the file
     * leaves out keep their defaults. A draft lifetime of 0 would make the draft service refuse to start; its range
     * keeps the creation screen working.
     */
    @Test
    void valuesOutsideTheirRangesAreNotUsed() throws IOException {
        // maxRealmsPerPlayer 1025 and cellSize 511 lie just outside their ranges and fall back to
        // 8 and 4096. Nesting depth 0, 1024 chunks per tick and the empty mod list lie within
        // range and are kept. A generation job limit of 0 reads back as 1, and a draft lifetime of
        // 0 reads back as 900.
        IntegratedServer server = TestHost.start(world("edges", """
                [realms]
                maxRealmsPerPlayer = 1025
                cellSize = 511
                [nesting]
                maximumNestingDepth = 0
                [jobs]
                maximumGenerationJobs = 0
                generationChunksPerTick = 1024
                [creation]
                draftExpirationSeconds = 0
                [compatibility]
                deathRuleOverrideMods = []
                """));
        try {
            assertEquals(8, PocketRealmsServerConfig.MAX_REALMS_PER_PLAYER.get());
            assertEquals(4096, PocketRealmsServerConfig.CELL_SIZE.get());
            assertEquals(0, PocketRealmsServerConfig.MAXIMUM_NESTING_DEPTH.get());
            assertEquals(1, PocketRealmsServerConfig.MAXIMUM_GENERATION_JOBS.get());
            assertEquals(1024, PocketRealmsServerConfig.GENERATION_CHUNKS_PER_TICK.get());
            assertEquals(900, PocketRealmsServerConfig.DRAFT_EXPIRATION_SECONDS.get());
            assertEquals(List.of(), PocketRealmsServerConfig.DEATH_RULE_OVERRIDE_MODS.get());
            // cellMargin and allowNestedRealms are absent from the file, so they keep their
            // defaults of 256 and true.
            assertEquals(256, PocketRealmsServerConfig.CELL_MARGIN.get());
            assertTrue(PocketRealmsServerConfig.ALLOW_NESTED_REALMS.get());

            ServerPlayer player = TestHost.join(server, "Builder");
            TestHost.sneakUse(player, TestHost.placeRealmDoor(player));
            // The creation menu opens, so the draft service runs with the default lifetime rather
            // than 0.
            assertInstanceOf(RealmCreationMenu.class, player.containerMenu);
        } finally {
            server.stopServer();
        }
    }

    /**
     * The config has to sit in the world's serverconfig folder before the server starts, because
     * it is read when the server starts.
     */
    private Path world(String name, String config) throws IOException {
        Path world = worlds.resolve(name);
        Files.createDirectories(world.resolve("serverconfig"));
        Files.writeString(world.resolve("serverconfig/pocketrealms-server.toml"), config);
        return world;
    }
}
