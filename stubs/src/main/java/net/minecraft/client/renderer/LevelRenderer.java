// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.AABB;

public class LevelRenderer {
    /** Emits the twelve edges of the box as line pairs, 24 vertices, in the given colour. */
    public static void renderLineBox(PoseStack pose, VertexConsumer consumer, AABB box,
            float red, float green, float blue, float alpha) {
        double[] xs = {box.minX, box.maxX};
        double[] ys = {box.minY, box.maxY};
        double[] zs = {box.minZ, box.maxZ};
        for (int a = 0; a < 2; a++) {
            for (int b = 0; b < 2; b++) {
                line(pose, consumer, xs[0], ys[a], zs[b], xs[1], ys[a], zs[b], red, green, blue, alpha);
                line(pose, consumer, xs[a], ys[0], zs[b], xs[a], ys[1], zs[b], red, green, blue, alpha);
                line(pose, consumer, xs[a], ys[b], zs[0], xs[a], ys[b], zs[1], red, green, blue, alpha);
            }
        }
    }

    private static void line(PoseStack pose, VertexConsumer consumer, double x0, double y0, double z0,
            double x1, double y1, double z1, float red, float green, float blue, float alpha) {
        PoseStack.Pose last = pose.last();
        // Normals come from the sign of each edge's direction, so an edge of zero length gets a
        // zero normal; Minecraft gives each edge a fixed unit normal along its axis.
        float nx = (float) Math.signum(x1 - x0);
        float ny = (float) Math.signum(y1 - y0);
        float nz = (float) Math.signum(z1 - z0);
        int r = Math.round(red * 255.0F);
        int g = Math.round(green * 255.0F);
        int b = Math.round(blue * 255.0F);
        int a = Math.round(alpha * 255.0F);
        consumer.addVertex(last.pose(), (float) x0, (float) y0, (float) z0).setColor(r, g, b, a)
                .setNormal(last, nx, ny, nz);
        consumer.addVertex(last.pose(), (float) x1, (float) y1, (float) z1).setColor(r, g, b, a)
                .setNormal(last, nx, ny, nz);
    }
}
