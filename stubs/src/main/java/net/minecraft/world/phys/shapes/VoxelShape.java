// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;

/** A block's solid part: empty, or one box within the unit cube. */
public final class VoxelShape {
    private final boolean empty;
    private final double minX;
    private final double minY;
    private final double minZ;
    private final double maxX;
    private final double maxY;
    private final double maxZ;

    VoxelShape(boolean empty, double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.empty = empty;
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
    }

    public boolean isEmpty() {
        return empty;
    }

    /** True when the box reaches the cube's side in that direction and covers all of it. */
    public boolean coversFace(Direction face) {
        if (empty) {
            return false;
        }
        return switch (face) {
            case DOWN -> minY <= 0.0D && minX <= 0.0D && minZ <= 0.0D && maxX >= 1.0D && maxZ >= 1.0D;
            case UP -> maxY >= 1.0D && minX <= 0.0D && minZ <= 0.0D && maxX >= 1.0D && maxZ >= 1.0D;
            case NORTH -> minZ <= 0.0D && minX <= 0.0D && minY <= 0.0D && maxX >= 1.0D && maxY >= 1.0D;
            case SOUTH -> maxZ >= 1.0D && minX <= 0.0D && minY <= 0.0D && maxX >= 1.0D && maxY >= 1.0D;
            case WEST -> minX <= 0.0D && minY <= 0.0D && minZ <= 0.0D && maxY >= 1.0D && maxZ >= 1.0D;
            case EAST -> maxX >= 1.0D && minY <= 0.0D && minZ <= 0.0D && maxY >= 1.0D && maxZ >= 1.0D;
        };
    }
}
