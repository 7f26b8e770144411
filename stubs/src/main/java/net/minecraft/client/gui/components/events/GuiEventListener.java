// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.client.gui.components.events;

/** Takes mouse and key input; each method answers whether it used the input. */
public interface GuiEventListener {
    default boolean mouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean mouseReleased(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return false;
    }

    default boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    /** A key went down; key codes are GLFW's (256 escape, 257 enter, 32 space). */
    default boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    /** A character was typed. */
    default boolean charTyped(char character, int modifiers) {
        return false;
    }

    default boolean isMouseOver(double mouseX, double mouseY) {
        return false;
    }

    /** Whether key input goes here. */
    default void setFocused(boolean focused) {
    }

    default boolean isFocused() {
        return false;
    }
}
