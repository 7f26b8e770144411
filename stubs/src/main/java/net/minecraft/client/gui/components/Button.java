// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** A labelled widget that runs its action when clicked with the left button. */
public class Button extends AbstractWidget {
    protected final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static Builder builder(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    public void onPress() {
        onPress.onPress(this);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0 || !isMouseOver(mouseX, mouseY)) {
            return false;
        }
        onPress();
        return true;
    }

    /** Enter or space presses the button while it has the focus. */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!active || !visible || keyCode != 257 && keyCode != 32 && keyCode != 335) {
            return false;
        }
        onPress();
        return true;
    }

    /** A plain box, lighter while active and under the mouse, framed, with the label centred on it. */
    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        boolean hovered = isMouseOver(mouseX, mouseY);
        graphics.fill(getX(), getY(), getX() + width, getY() + height, !active ? 0xFF303030 : hovered ? 0xFF8080A0 : 0xFF707070);
        graphics.renderOutline(getX(), getY(), width, height, hovered || isFocused() ? 0xFFFFFFFF : 0xFF000000);
        // A label wider than the button starts at its left edge and is cut at its right edge.
        Font font = Minecraft.getInstance().font;
        String label = getMessage().getString();
        int textY = getY() + (height - 8) / 2;
        int color = active ? 0xFFFFFF : 0xA0A0A0;
        graphics.enableScissor(getX() + 2, getY(), getX() + width - 2, getY() + height);
        if (font.width(label) <= width - 4) {
            graphics.drawCenteredString(font, label, getX() + width / 2, textY, color);
        } else {
            graphics.drawString(font, label, getX() + 2, textY, color, true);
        }
        graphics.disableScissor();
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }

    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    public static final class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x;
        private int y;
        private int width;
        private int height;

        private Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Button build() {
            return new Button(x, y, width, height, message, onPress);
        }
    }
}
