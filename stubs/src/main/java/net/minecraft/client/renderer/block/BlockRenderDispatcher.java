// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraftforge.client.ChunkRenderTypeSet;
import net.minecraftforge.client.model.data.ModelData;

/** Draws every non-air block as a unit cube: six faces of four vertices, at full light. */
public class BlockRenderDispatcher {
    private static final BakedModel CUBE = (state, random, data) -> ChunkRenderTypeSet.of(RenderType.solid());
    /** Corners of each face of the unit cube, counter-clockwise seen from outside, and the face normal. */
    public static final float[][] FACES = {
            {0, 0, 0, 1, 0, 0, 1, 0, 1, 0, 0, 1, 0, -1, 0},
            {0, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 0},
            {0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0, 0, 0, 0, -1},
            {0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1, 0, 0, 1},
            {0, 0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0, -1, 0, 0},
            {1, 0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1, 0, 0}};
    public static final float[][] UVS = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
    private static final int FULL_BRIGHT = 0x00F000F0;

    public BakedModel getBlockModel(BlockState state) {
        return CUBE;
    }

    public void renderBatched(BlockState state, BlockPos position, BlockAndTintGetter level, PoseStack pose,
            VertexConsumer consumer, boolean checkSides, RandomSource random, ModelData data, RenderType layer) {
        if (!state.isAir()) {
            cube(pose, consumer, FULL_BRIGHT);
        }
    }

    /** A non-empty fluid as a cube at the block's own coordinates, without a pose. */
    public void renderLiquid(BlockPos position, BlockAndTintGetter level, VertexConsumer consumer, BlockState state,
            FluidState fluid) {
        if (fluid.isEmpty()) {
            return;
        }
        PoseStack pose = new PoseStack();
        pose.translate(position.getX(), position.getY(), position.getZ());
        cube(pose, consumer, FULL_BRIGHT);
    }

    /** The unit cube in white under the pose, at the given light; entities are drawn with it too. */
    public static void cube(PoseStack pose, VertexConsumer consumer, int packedLight) {
        PoseStack.Pose last = pose.last();
        for (float[] face : FACES) {
            for (int corner = 0; corner < 4; corner++) {
                consumer.addVertex(last.pose(), face[corner * 3], face[corner * 3 + 1], face[corner * 3 + 2])
                        .setColor(255, 255, 255, 255)
                        .setUv(UVS[corner][0], UVS[corner][1])
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(packedLight)
                        .setNormal(last, face[12], face[13], face[14]);
            }
        }
    }
}
