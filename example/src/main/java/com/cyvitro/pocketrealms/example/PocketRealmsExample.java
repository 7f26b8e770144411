package com.cyvitro.pocketrealms.example;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;

/**
 * The start: loads Pocket Realms into a singleplayer world in the folder given first on the
 * command line (default run/), lets one local player join, runs the number of ticks given second
 * (default 100), then saves and stops. Run again on the same folder, it continues that world.
 * With --data it is a data run instead (--client, --server or --all say which data is asked for).
 */
public final class PocketRealmsExample {
    private PocketRealmsExample() {
    }

    public static void main(String[] args) {
        List<String> options = List.of(args);
        if (options.contains("--data")) {
            // A data run, as Forge starts one: --client, --server or --all name the data asked for.
            ModLoader.runData(options.contains("--client") || options.contains("--all"),
                    options.contains("--server") || options.contains("--all"));
            return;
        }
        Path worldDir = Path.of(args.length > 0 ? args[0] : "run");
        int ticks = args.length > 1 ? Integer.parseInt(args[1]) : 100;

        ModLoader.loadMods(Dist.CLIENT);
        IntegratedServer server = new IntegratedServer(worldDir);
        server.start();
        // The local player joins through the client, which places it on the server.
        Minecraft.getInstance().joinSingleplayer(server,
                new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8)), "Player"));
        for (int tick = 0; tick < ticks; tick++) {
            server.tickServer();
        }
        server.stopServer();
    }
}
