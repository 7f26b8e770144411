// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class Explosion {
    @Nullable
    private final Entity source;
    private final Vec3 center;

    public Explosion(@Nullable Entity source, double x, double y, double z) {
        this.source = source;
        this.center = new Vec3(x, y, z);
    }

    public Vec3 center() {
        return center;
    }

    @Nullable
    public Entity getDirectSourceEntity() {
        return source;
    }
}
