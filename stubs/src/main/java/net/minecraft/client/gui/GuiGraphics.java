// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.client.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Deque;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Matrix4f;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Paints a screen with Java2D into an image. Coordinates are GUI units; they go through the pose
 * and then the GUI scale to the image's pixels. Items are drawn as plain coloured boxes.
 */
public class GuiGraphics {
    private static final java.awt.Font GLYPHS = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 9);

    private final PoseStack pose = new PoseStack();
    private final Graphics2D graphics;
    private final float guiScale;
    /** The scissor rectangles in image pixels; the last one is the clip in force. */
    private final Deque<Rectangle> scissors = new ArrayDeque<>();

    /** Paints into the image, one GUI unit being guiScale pixels. */
    public GuiGraphics(BufferedImage image, float guiScale) {
        this.graphics = image.createGraphics();
        this.guiScale = guiScale;
        graphics.setComposite(AlphaComposite.SrcOver);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setFont(GLYPHS);
    }

    public PoseStack pose() {
        return pose;
    }

    /** Fills the rectangle from (minX, minY) up to, not including, (maxX, maxY) with an ARGB colour. */
    public void fill(int minX, int minY, int maxX, int maxY, int color) {
        int left = Math.min(minX, maxX);
        int top = Math.min(minY, maxY);
        int right = Math.max(minX, maxX);
        int bottom = Math.max(minY, maxY);
        begin(color);
        graphics.fill(new Rectangle2D.Float(left, top, right - left, bottom - top));
    }

    /** A one-unit frame just inside the rectangle. */
    public void renderOutline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    /** Limits painting to the rectangle, within any enclosing one, until disableScissor. */
    public void enableScissor(int minX, int minY, int maxX, int maxY) {
        Rectangle area = transform().createTransformedShape(
                new Rectangle2D.Float(minX, minY, maxX - minX, maxY - minY)).getBounds();
        Rectangle enclosing = scissors.peekLast();
        scissors.addLast(enclosing == null ? area : enclosing.intersection(area));
    }

    public void disableScissor() {
        if (scissors.isEmpty()) {
            throw new IllegalStateException("Scissor stack underflow");
        }
        scissors.removeLast();
    }

    /** Paints the text with its left end at x; gives the x where it ends. */
    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (dropShadow) {
            glyphs(text, x + 1, y + 1, shadow(color));
        }
        glyphs(text, x, y, color);
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, Font.text(text), x, y, color, dropShadow);
    }

    /** Paints the text, with shadow, centred on x. */
    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    /** Paints the item in the 16 by 16 square at (x, y): a box coloured after the item's id. */
    public void renderItem(ItemStack stack, int x, int y) {
        if (stack.isEmpty()) {
            return;
        }
        int hue = String.valueOf(itemId(stack)).hashCode();
        int color = 0xFF000000 | (hue & 0x7F7F7F) + 0x404040;
        fill(x + 1, y + 1, x + 15, y + 15, color);
        renderOutline(x + 1, y + 1, 14, 14, 0xFF000000 | (color & 0xFEFEFE) >> 1);
    }

    /** Paints the stack's count over its item when it is not one. */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
        if (stack.isEmpty() || stack.getCount() == 1) {
            return;
        }
        String count = String.valueOf(stack.getCount());
        drawString(font, count, x + 17 - font.width(count), y + 9, 0xFFFFFF, true);
    }

    /** Paints the stack's name in a box next to the mouse. */
    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {
        if (stack.isEmpty()) {
            return;
        }
        String name = itemName(stack);
        int x = mouseX + 12;
        int y = mouseY - 12;
        fill(x - 3, y - 3, x + font.width(name) + 3, y + font.lineHeight + 2, 0xF0100010);
        renderOutline(x - 3, y - 3, font.width(name) + 6, font.lineHeight + 5, 0x505000FF);
        drawString(font, name, x, y, 0xFFFFFF, true);
    }

    /** Ends painting; the image holds what was painted. */
    public void flush() {
        graphics.dispose();
    }

    private static ResourceLocation itemId(ItemStack stack) {
        return ForgeRegistries.ITEMS.getKey(stack.getItem());
    }

    /** The item's translated name where the language has one, else its id. */
    private static String itemName(ItemStack stack) {
        ResourceLocation id = itemId(stack);
        if (id == null) {
            return String.valueOf(stack.getItem());
        }
        Language language = Language.getInstance();
        String itemKey = "item." + id.getNamespace() + "." + id.getPath();
        String blockKey = "block." + id.getNamespace() + "." + id.getPath();
        return language.has(itemKey) ? language.getOrDefault(itemKey)
                : language.has(blockKey) ? language.getOrDefault(blockKey) : id.toString();
    }

    /** Text colours without alpha are opaque. */
    private static int opaque(int color) {
        return (color >>> 24) == 0 ? color | 0xFF000000 : color;
    }

    /** The shadow is the colour at a quarter of its brightness. */
    private static int shadow(int color) {
        int argb = opaque(color);
        return argb & 0xFF000000 | (argb & 0xFCFCFC) >> 2;
    }

    /** Each character in its own 6 by 9 cell, so painted text matches the font's widths. */
    private void glyphs(String text, int x, int y, int color) {
        begin(opaque(color));
        for (int index = 0; index < text.length(); index++) {
            char character = text.charAt(index);
            if (!Character.isWhitespace(character)) {
                graphics.drawString(String.valueOf(character), (float) x + index * Font.CHAR_WIDTH, y + 7.5F);
            }
        }
    }

    /** Sets the clip, the colour and the transform for the next painting. */
    private void begin(int color) {
        graphics.setTransform(new AffineTransform());
        Shape clip = scissors.peekLast();
        graphics.setClip(clip);
        graphics.setTransform(transform());
        graphics.setColor(new Color(color, true));
    }

    /** GUI units through the pose, then the GUI scale, to pixels. */
    private AffineTransform transform() {
        Matrix4f matrix = pose.last().pose();
        AffineTransform transform = AffineTransform.getScaleInstance(guiScale, guiScale);
        transform.concatenate(new AffineTransform(matrix.m00(), matrix.m01(), matrix.m10(), matrix.m11(),
                matrix.m30(), matrix.m31()));
        return transform;
    }
}
