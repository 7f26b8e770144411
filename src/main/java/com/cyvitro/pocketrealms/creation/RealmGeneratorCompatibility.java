package com.cyvitro.pocketrealms.creation;

import java.lang.reflect.Method;
import java.util.Arrays;

import net.minecraft.core.Holder;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Decides whether a source terrain generator can be copied into a pocket realm.
 *
 * <p>A plain {@code NoiseBasedChunkGenerator} is accepted. BCLib's subclass is accepted only when it
 * redeclares none of the terrain-related methods of its superclass.</p>
 */
public final class RealmGeneratorCompatibility {
    /**
     * Matched by name, so this class needs no compile-time dependency on BCLib.
     */
    private static final String BCL = "org.betterx.bclib.api.v2.generator.BCLChunkGenerator";

    public static boolean supports(ChunkGenerator generator) {
        Class<?> type = generator.getClass();
        // Only the exact class matches here. Other subclasses must pass the BCLib check below.
        if (type == NoiseBasedChunkGenerator.class) return true;
        // Only a direct subclass with exactly this name can qualify.
        if (!type.getName().equals(BCL) || type.getSuperclass() != NoiseBasedChunkGenerator.class) return false;
        // Reject the subclass if it overrides any terrain-related method of NoiseBasedChunkGenerator.
        for (Method method : type.getDeclaredMethods()) {
            for (Method inherited : NoiseBasedChunkGenerator.class.getDeclaredMethods()) {
                if (method.getName().equals(inherited.getName()) && Arrays.equals(method.getParameterTypes(), inherited.getParameterTypes())
                    && isTerrainMethod(inherited)) return false;
            }
        }
        return true;
    }

    /**
     * A method counts as terrain-related if any parameter is a ChunkAccess or LevelHeightAccessor
     * (or a subtype) or exactly RandomState. A method with no parameters that returns int or
     * Holder also counts.
     */
    private static boolean isTerrainMethod(Method method) {
        for (Class<?> parameter : method.getParameterTypes()) {
            if (ChunkAccess.class.isAssignableFrom(parameter)
                || LevelHeightAccessor.class.isAssignableFrom(parameter)
                || parameter == RandomState.class) return true;
        }
        return method.getParameterCount() == 0
            && (method.getReturnType() == int.class || method.getReturnType() == Holder.class);
    }

    private RealmGeneratorCompatibility() {}
}
