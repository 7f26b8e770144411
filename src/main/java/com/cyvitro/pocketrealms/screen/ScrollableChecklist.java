/*
 * Draws a list of labelled checkboxes inside fixed bounds and turns mouse input into scrolling or
 * toggle callbacks. Its only changing state is scrollAmount, a pixel offset kept between zero and
 * maximumScroll, and a flag for an active scrollbar drag. Drawing, row hit-testing and the slider
 * maths all work from that offset and the fixed 18-pixel row height. A left click in the rightmost
 * column starts a drag that mouseDragged continues and mouseReleased ends; a click anywhere else
 * runs the toggle of the row under the cursor.
 */
package com.cyvitro.pocketrealms.screen;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/** Scrollable checklist that keeps its rows inside the widget bounds. */
public final class ScrollableChecklist extends AbstractWidget {
    private static final int ROW_HEIGHT = 18;
    private static final int SCROLLBAR_WIDTH = 6;

    /**
     * The widget never changes an option's selected flag, so a toggled box only looks different
     * once a new checklist is built with new options.
     */
    private final List<Option> options;
    private double scrollAmount;
    private boolean draggingScrollbar;

    public ScrollableChecklist(int x, int y, int width, int height, List<Option> options) {
        super(x, y, width, height, Component.empty());
        this.options = List.copyOf(options);
    }

    public int optionCount() {
        return options.size();
    }

    public double scrollAmount() {
        return scrollAmount;
    }

    public void setScrollAmount(double scrollAmount) {
        this.scrollAmount = Mth.clamp(scrollAmount, 0.0D, maximumScroll());
    }

    public int maximumScroll() {
        // Content height minus visible height, never negative: 10 rows in a 100-pixel widget give
        // 180 - 100 = 80, while 5 rows give 0, which turns scrolling off.
        return Math.max(0, options.size() * ROW_HEIGHT - height);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX(), getY(), getX() + width, getY() + height, 0xB010131A);
        graphics.renderOutline(getX(), getY(), width, height, active ? 0xFF53627A : 0xFF343A46);
        // Clipping one pixel inside the outline hides the parts of rows that are scrolled half out
        // of view; the call must be paired with disableScissor below.
        graphics.enableScissor(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1);
        // Only rows that overlap the viewport are drawn: with scroll 40 and height 100, firstRow
        // is 2 and lastRow is (40 + 100 + 17) / 18 = 8, and row 2 starts 4 pixels above the top.
        int firstRow = Math.max(0, (int) scrollAmount / ROW_HEIGHT);
        int lastRow = Math.min(options.size(), ((int) scrollAmount + height + ROW_HEIGHT - 1) / ROW_HEIGHT);
        for (int row = firstRow; row < lastRow; row++) {
            int y = getY() + row * ROW_HEIGHT - (int) scrollAmount;
            // Row hover area stops before the scrollbar so the highlight does not cover the slider.
            boolean hovered = active
                    && mouseX >= getX()
                    && mouseX < getX() + width - SCROLLBAR_WIDTH
                    && mouseY >= y
                    && mouseY < y + ROW_HEIGHT;
            if (hovered) {
                graphics.fill(getX() + 1, y, getX() + width - SCROLLBAR_WIDTH, y + ROW_HEIGHT, 0x60465A73);
            }
            Option option = options.get(row);
            int boxColor = option.selected() ? 0xFF67D391 : 0xFF6C7482;
            graphics.fill(getX() + 5, y + 5, getX() + 13, y + 13, boxColor);
            if (!option.selected()) graphics.fill(getX() + 7, y + 7, getX() + 11, y + 11, 0xFF171B22);
            // The label starts 18 pixels in and the scrollbar takes the last 6, so trimming to
            // width - 27 leaves a small gap before the track.
            String label = Minecraft.getInstance().font.plainSubstrByWidth(
                    option.label(), width - 27);
            graphics.drawString(Minecraft.getInstance().font, label, getX() + 18, y + 5,
                    active ? 0xFFE4E8EF : 0xFF7C838F, false);
        }
        graphics.disableScissor();
        renderScrollbar(graphics);
    }

    /** Draws a slider that appears only when the list actually needs scrolling. */
    private void renderScrollbar(GuiGraphics graphics) {
        int maximum = maximumScroll();
        if (maximum <= 0) return;
        int trackX = getX() + width - SCROLLBAR_WIDTH;
        graphics.fill(trackX, getY() + 1, getX() + width - 1,
                getY() + height - 1, 0xFF202631);
        // The thumb is at least 16 pixels: height 100 with 10 rows gives 10000 / 180 = 55, travel
        // 43, and at scroll 40 of 80 the thumb sits round(21.5) = 22 pixels down. The early return
        // means at least one row exists, so the divisor is never zero.
        int thumbHeight = Math.max(16, height * height / (options.size() * ROW_HEIGHT));
        int travel = height - thumbHeight - 2;
        int thumbY = getY() + 1 + (int) Math.round(travel * scrollAmount / maximum);
        graphics.fill(trackX + 1, thumbY, getX() + width - 2,
                thumbY + thumbHeight, active ? 0xFF7A91B2 : 0xFF4B5360);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!active || !visible || button != 0 || !isMouseOver(mouseX, mouseY)) return false;
        // The right column acts as a slider only when the list scrolls; otherwise a click there
        // falls through and toggles the row beside it.
        if (mouseX >= getX() + width - SCROLLBAR_WIDTH && maximumScroll() > 0) {
            draggingScrollbar = true;
            setScrollFromMouse(mouseY);
            return true;
        }
        // Converts the click to content space: 30 pixels below the top with scroll 40 gives row
        // (30 + 40) / 18 = 3.
        int row = (int) ((mouseY - getY() + scrollAmount) / ROW_HEIGHT);
        if (row < 0 || row >= options.size()) return false;
        playDownSound(Minecraft.getInstance().getSoundManager());
        options.get(row).toggle().run();
        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // The cursor does not have to stay inside the widget, so a drag begun on the slider keeps
        // scrolling after the mouse leaves the bounds.
        if (!active || button != 0 || !draggingScrollbar) return false;
        setScrollFromMouse(mouseY);
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        boolean wasDragging = draggingScrollbar;
        draggingScrollbar = false;
        return wasDragging;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!active || !isMouseOver(mouseX, mouseY) || maximumScroll() <= 0) return false;
        // Each wheel notch moves three rows, which is 54 pixels; a positive scrollY moves toward
        // the top.
        scrollAmount = Mth.clamp(scrollAmount - scrollY * ROW_HEIGHT * 3.0D, 0.0D, maximumScroll());
        return true;
    }

    /** Converts the mouse Y coordinate on the slider to a clamped list offset. */
    private void setScrollFromMouse(double mouseY) {
        int maximum = maximumScroll();
        if (maximum <= 0) {
            scrollAmount = 0.0D;
            return;
        }
        int thumbHeight = Math.max(16, height * height / (options.size() * ROW_HEIGHT));
        double travel = height - thumbHeight - 2.0D;
        // Centres the thumb on the cursor, the inverse of renderScrollbar: with thumb 55, travel
        // 43 and maximum 80, a cursor 50 pixels down gives (50 - 1 - 27.5) / 43 = 0.5, so scroll
        // 40.
        scrollAmount = Mth.clamp(
                ((mouseY - getY() - 1.0D - thumbHeight / 2.0D) / travel) * maximum,
                0.0D, maximum);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }

    public record Option(String label, boolean selected, Runnable toggle) {
        public Option {
            if (label == null || toggle == null) {
                throw new IllegalArgumentException("Checklist option is incomplete");
            }
        }
    }
}
