/*
 * Starts an integrated server on a temporary world whose server config caps realms at 3, capturing
 * standard error while it starts. It then checks that the mod is loaded, the config value was
 * read, each registry name resolves to the mod's own object, the pocket space exists with its
 * build heights, and the startup log line was written. After a player joins, a saved counter is
 * written and 20 ticks run; a restart on the same folder must bring back both the counter and the
 * game time.
 */
package com.cyvitro.pocketrealms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.cyvitro.pocketrealms.config.PocketRealmsServerConfig;
import com.cyvitro.pocketrealms.realm.PocketRealmDimensions;
import com.cyvitro.pocketrealms.registry.ModBlockEntities;
import com.cyvitro.pocketrealms.registry.ModBlocks;
import com.cyvitro.pocketrealms.registry.ModCreativeTabs;
import com.cyvitro.pocketrealms.registry.ModItems;
import com.cyvitro.pocketrealms.registry.ModMenus;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.fml.ModList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start loads the mod and its world config, runs a world with the pocket space and keeps saved data
 * across a restart.
 */
class PocketRealmsStartTest {
    @TempDir
    Path world;

    @Test
    void startLoadsTheModAndARestartFindsTheSavedWorld() throws IOException {
        Files.createDirectories(world.resolve("serverconfig"));
        // Written before the server starts so the config is read on start; 3 differs from the
        // default of 8, so the assertion below shows that the file was used.
        Files.writeString(world.resolve("serverconfig/pocketrealms-server.toml"), "[realms]\nmaxRealmsPerPlayer = 3\n");
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Auto-flushing capture of standard error, so the startup line can be matched later.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        IntegratedServer server;
        try {
            server = TestHost.start(world);
        } finally {
            // Restores and reprints the captured output even when the start throws, so the log is
            // not lost from the test run.
            System.setErr(err);
            err.print(log.toString(StandardCharsets.UTF_8));
        }

        assertTrue(ModList.get().isLoaded(ModConstants.MOD_ID));
        assertEquals(3, PocketRealmsServerConfig.MAX_REALMS_PER_PLAYER.get());
        // assertSame checks identity: the object the mod's holder returns must be the very one
        // registered under its name.
        assertSame(ModBlocks.REALM_DOOR.get(), BuiltInRegistries.BLOCK.getOptional(id("realm_door")).orElseThrow());
        assertSame(ModItems.REALM_GUIDE.get(), BuiltInRegistries.ITEM.getOptional(id("realm_guide")).orElseThrow());
        assertSame(ModBlockEntities.REALM_CORE.get(),
                BuiltInRegistries.BLOCK_ENTITY_TYPE.getOptional(id("realm_core")).orElseThrow());
        assertSame(ModMenus.REALM_CREATION.get(), BuiltInRegistries.MENU.getOptional(id("realm_creation")).orElseThrow());
        assertSame(ModCreativeTabs.MAIN.get(), BuiltInRegistries.CREATIVE_MODE_TAB.getOptional(id("main")).orElseThrow());

        ServerLevel pocket = server.getLevel(PocketRealmDimensions.POCKET_SPACE);
        assertNotNull(pocket);
        assertEquals(-64, pocket.getMinBuildHeight());
        assertEquals(320, pocket.getMaxBuildHeight());
        // A fresh world has no realms and no doors, hence the zeros in the expected line.
        assertTrue(log.toString(StandardCharsets.UTF_8).contains(
                "Pocket Realms server systems initialized; pocket space loaded with 0 realms, 0 doors"));

        TestHost.join(server, "Player");
        // The first call creates the counter through the factory's constructor; setDirty marks it
        // so the stop in restart writes it to disk.
        Counter counter = server.overworld().getDataStorage().computeIfAbsent(Counter.FACTORY, "pocketrealms_start_test");
        counter.value = 42;
        counter.setDirty();
        // The game time starts at 0 here and ends at 20 after these ticks, which is what the
        // restarted world must report.
        TestHost.tick(server, 20);

        server = TestHost.restart(server);
        try {
            // After the restart the data file exists, so the factory's loader runs and reads back
            // 42.
            assertEquals(42, server.overworld().getDataStorage()
                    .computeIfAbsent(Counter.FACTORY, "pocketrealms_start_test").value);
            assertEquals(20, server.overworld().getGameTime());
        } finally {
            server.stopServer();
        }
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(ModConstants.MOD_ID, path);
    }

    /** A saved data holding one number. */
    private static final class Counter extends SavedData {
        static final SavedData.Factory<Counter> FACTORY = new SavedData.Factory<>(Counter::new, (tag, registries) -> {
            Counter counter = new Counter();
            counter.value = tag.getInt("Value");
            return counter;
        }, null);

        int value;

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            // The key must match the one the loader in the factory reads, or a reload gives 0.
            tag.putInt("Value", value);
            return tag;
        }
    }
}
