// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Quaternionf;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.Entity;

/**
 * Draws an entity as a plain box of its type's width and height, turned by its yaw, standing on
 * the given position; with shadows on, a dark square lies under it.
 */
public class EntityRenderDispatcher {
    private boolean shouldRenderShadow = true;

    public void setRenderShadow(boolean renderShadow) {
        shouldRenderShadow = renderShadow;
    }

    public <E extends Entity> void render(E entity, double x, double y, double z, float yaw, float partialTick,
            PoseStack pose, MultiBufferSource buffers, int packedLight) {
        float width = entity.getType().getWidth();
        float height = entity.getType().getHeight();
        pose.pushPose();
        pose.translate(x, y, z);
        pose.mulPose(new Quaternionf().rotateY((float) Math.toRadians(-yaw)));
        pose.translate(-width / 2.0F, 0.0F, -width / 2.0F);
        pose.scale(width, height, width);
        BlockRenderDispatcher.cube(pose, buffers.getBuffer(RenderType.solid()), packedLight);
        if (shouldRenderShadow) {
            PoseStack.Pose last = pose.last();
            VertexConsumer shadow = buffers.getBuffer(RenderType.translucent());
            float[] down = BlockRenderDispatcher.FACES[0];
            for (int corner = 0; corner < 4; corner++) {
                shadow.addVertex(last.pose(), down[corner * 3], 0.01F, down[corner * 3 + 2])
                        .setColor(0, 0, 0, 128)
                        .setUv(BlockRenderDispatcher.UVS[corner][0], BlockRenderDispatcher.UVS[corner][1])
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(packedLight)
                        .setNormal(last, 0.0F, 1.0F, 0.0F);
            }
        }
        pose.popPose();
    }
}
