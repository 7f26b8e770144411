package com.cyvitro.pocketrealms;

import java.nio.file.Path;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerPlayer;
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
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        Minecraft.getInstance().joinSingleplayer(server, new GameProfile(id, name));
        return server.getPlayerList().getPlayer(id);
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
}
