/*
 * Draws an animated translucent portal inside a realm door when the door entity reports an active
 * portal and the block state is open. Three quads share one cloud texture, and each has its own
 * depth offset, spin speed, texture scale and RGBA tint. Texture coordinates are turned around the
 * texture centre by an angle that grows with game time, so the layers rotate at different rates.
 * Every quad is emitted front and back at full brightness, and the packed light passed in is
 * ignored.
 */
package com.cyvitro.pocketrealms.client.door;

import com.cyvitro.pocketrealms.ModConstants;
import com.cyvitro.pocketrealms.door.entity.RealmDoorBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.DoorBlock;

/**
 * Portal texture with independently moving vertical layers to make the cloud
 * appear continuously active.
 */
public final class RealmDoorPortalRenderer implements BlockEntityRenderer<RealmDoorBlockEntity> {
    private static final ResourceLocation PORTAL_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            ModConstants.MOD_ID, "textures/misc/realm_portal_cloud.png");
    private static final RenderType PORTAL_LAYER = RenderType.entityTranslucent(PORTAL_TEXTURE);
    /**
     * Block light and sky light are both at their maximum in this packed value, so the portal
     * looks equally bright in any surroundings.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;

    /**
     * Nothing is read from the context; the constructor exists only to fit the provider signature.
     */
    public RealmDoorPortalRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(RealmDoorBlockEntity door, float partialTick, PoseStack pose, MultiBufferSource buffers,
                       int packedLight, int packedOverlay) {
        // Closed doors and inactive portals draw nothing. The level check protects the getGameTime
        // call below.
        if (!door.isPortalActive() || !door.getBlockState().getValue(DoorBlock.OPEN) || door.getLevel() == null) {
            return;
        }

        // Ticks plus the partial tick, divided by 20, give smooth time in seconds. For example,
        // game time 100 with partialTick 0.5 gives 5.025.
        float animationSeconds = (door.getLevel().getGameTime() + partialTick) / 20.0F;
        pose.pushPose();
        // Rotate around the block centre to match the door's facing.
        pose.translate(0.5D, 0.0D, 0.5D);
        // toYRot gives 0 for south, 90 for west, 180 for north and 270 for east. Negating it turns
        // the panel toward the door's facing.
        pose.mulPose(Axis.YP.rotationDegrees(-door.getBlockState().getValue(DoorBlock.FACING).toYRot()));
        // After the rotation, x is shifted back half a block so the panel's 0 to 1 width is
        // centred on the block. z stays on the centre plane.
        pose.translate(-0.5D, 0.0D, 0.0D);
        VertexConsumer builder = buffers.getBuffer(PORTAL_LAYER);
        // Three layers with different speeds, scales and tints keep the cloud
        // from looking like one motionless card.
        renderLayer(pose, builder, 0.002F, animationSeconds * 0.11F, 0.88F, 44, 74, 145, 188);
        // Rotations are in radians. The first layer turns at 0.11 per second, this one at -0.17
        // per second from an offset of 1.7, and the last at 0.07 per second from an offset of
        // -0.9. Their z offsets of 0.002, -0.002 and 0.004 place them at different depths.
        renderLayer(pose, builder, -0.002F, -animationSeconds * 0.17F + 1.7F, 1.08F, 73, 30, 128, 142);
        renderLayer(pose, builder, 0.004F, animationSeconds * 0.07F - 0.9F, 0.68F, 18, 31, 68, 110);
        // Popping restores the caller's matrix, so the translation and rotation do not carry over
        // to later renders.
        pose.popPose();
    }

    private static void renderLayer(PoseStack pose, VertexConsumer builder, float z, float rotation, float scale,
                                    int red, int green, int blue, int alpha) {
        PoseStack.Pose current = pose.last();
        // The quad spans x from 0.06 to 0.94 and y from 0.04 to 1.96, almost two blocks tall,
        // leaving a small inset inside the door frame.
        float left = 0.06F;
        float right = 0.94F;
        float bottom = 0.04F;
        float top = 1.96F;
        // Each corner's texture coordinate is rotated separately and later paired with the vertex
        // at the same corner.
        float[] uvBottomLeft = rotateUv(0.0F, 0.0F, rotation, scale);
        float[] uvBottomRight = rotateUv(1.0F, 0.0F, rotation, scale);
        float[] uvTopRight = rotateUv(1.0F, 1.0F, rotation, scale);
        float[] uvTopLeft = rotateUv(0.0F, 1.0F, rotation, scale);

        // Seen from +z, the front face runs counter-clockwise from bottom-left, which matches its
        // +z normal.
        vertex(builder, current, left, bottom, z, uvBottomLeft, red, green, blue, alpha, 0.0F, 0.0F, 1.0F);
        vertex(builder, current, right, bottom, z, uvBottomRight, red, green, blue, alpha, 0.0F, 0.0F, 1.0F);
        vertex(builder, current, right, top, z, uvTopRight, red, green, blue, alpha, 0.0F, 0.0F, 1.0F);
        vertex(builder, current, left, top, z, uvTopLeft, red, green, blue, alpha, 0.0F, 0.0F, 1.0F);

        // Emit a back face so the panel is visible from either side.
        vertex(builder, current, left, top, -z, uvTopLeft, red, green, blue, alpha, 0.0F, 0.0F, -1.0F);
        // The back face repeats the corners in reverse order at -z with a -z normal, so it faces
        // the other way.
        vertex(builder, current, right, top, -z, uvTopRight, red, green, blue, alpha, 0.0F, 0.0F, -1.0F);
        vertex(builder, current, right, bottom, -z, uvBottomRight, red, green, blue, alpha, 0.0F, 0.0F, -1.0F);
        vertex(builder, current, left, bottom, -z, uvBottomLeft, red, green, blue, alpha, 0.0F, 0.0F, -1.0F);
    }

    private static float[] rotateUv(float u, float v, float rotation, float scale) {
        // Scale and rotate the texture coordinate around the texture centre.
        float x = (u - 0.5F) * scale;
        float y = (v - 0.5F) * scale;
        float sin = (float) Math.sin(rotation);
        float cos = (float) Math.cos(rotation);
        // Example: u=1, v=0, rotation 0, scale 0.88 gives x=0.44, y=-0.44 and returns (0.94,
        // 0.06). A scale below 1 shows a smaller part of the texture.
        return new float[] {0.5F + x * cos - y * sin, 0.5F + x * sin + y * cos};
    }

    private static void vertex(VertexConsumer builder, PoseStack.Pose pose, float x, float y, float z, float[] uv,
                               int red, int green, int blue, int alpha, float nx, float ny, float nz) {
        // The position is transformed by the pose matrix and the normal by the pose's normal
        // transform. Overlay is disabled and light is forced to full brightness.
        builder.addVertex(pose.pose(), x, y, z)
                .setColor(red, green, blue, alpha)
                .setUv(uv[0], uv[1])
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_BRIGHT)
                .setNormal(pose, nx, ny, nz);
    }
}
