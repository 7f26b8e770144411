// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/** Paints a screen. Coordinates go through the pose. */
public class GuiGraphics {
    private final PoseStack pose = new PoseStack();

    public PoseStack pose() {
        return pose;
    }

    /** Fills the rectangle from (minX, minY) up to, not including, (maxX, maxY) with an ARGB colour. */
    public void fill(int minX, int minY, int maxX, int maxY, int color) {
        throw new UnsupportedOperationException("not stood in yet");
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
        throw new UnsupportedOperationException("not stood in yet");
    }

    /** Limits painting to the rectangle until disableScissor. */
    public void enableScissor(int minX, int minY, int maxX, int maxY) {
        throw new UnsupportedOperationException("not stood in yet");
    }

    public void disableScissor() {
        throw new UnsupportedOperationException("not stood in yet");
    }

    /** Paints the text with its left end at x; gives the x where it ends. */
    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        throw new UnsupportedOperationException("not stood in yet");
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        throw new UnsupportedOperationException("not stood in yet");
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        throw new UnsupportedOperationException("not stood in yet");
    }

    /** Paints the text, with shadow, centred on x. */
    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        throw new UnsupportedOperationException("not stood in yet");
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        throw new UnsupportedOperationException("not stood in yet");
    }

    /** Paints the item in the 16 by 16 square at (x, y). */
    public void renderItem(ItemStack stack, int x, int y) {
        throw new UnsupportedOperationException("not stood in yet");
    }

    /** Paints the stack's count and damage bar over its item. */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
        throw new UnsupportedOperationException("not stood in yet");
    }

    /** Paints the stack's tooltip next to the mouse. */
    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {
        throw new UnsupportedOperationException("not stood in yet");
    }
}
