/*
 * Lets a player adjust a projector's capture settings on the client and send them to the server.
 * The constructor copies the center, area diameter and three visibility flags from the menu into
 * fields. Each button press changes one field and calls rebuildWidgets, which recreates every
 * button so the on/off labels show the new values. Nothing leaves the client until Apply, which
 * sends all current values with the menu's projector position and display id in one packet and
 * then closes the screen.
 */
package com.cyvitro.pocketrealms.screen;

import com.cyvitro.pocketrealms.menu.ProjectorConfigurationMenu;
import com.cyvitro.pocketrealms.network.PocketRealmsNetwork;
import com.cyvitro.pocketrealms.network.packet.ServerboundProjectorConfigurationPacket;
import com.cyvitro.pocketrealms.snapshot.SnapshotGeometry;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class ProjectorConfigurationScreen
        extends AbstractContainerScreen<ProjectorConfigurationMenu> {

    /**
     * Local working copy of the settings, seeded from the menu in the constructor; edits stay here
     * until Apply sends them, so closing the screen any other way leaves the server unchanged.
     */
    private int centerX;
    private int centerZ;
    private int chunkDiameter;
    private boolean showEntities;
    private boolean showBlockEntities;
    private boolean showFluids;

    public ProjectorConfigurationScreen(
            ProjectorConfigurationMenu menu,
            Inventory inventory,
            Component title) {
        super(menu, inventory, title);
        // Panel size in pixels; renderBg fills exactly this rectangle and the button offsets below
        // assume it.
        imageWidth = 256;
        imageHeight = 206;
        centerX = menu.centerX();
        centerZ = menu.centerZ();
        chunkDiameter = menu.chunkDiameter();
        showEntities = menu.showEntities();
        showBlockEntities = menu.showBlockEntities();
        showFluids = menu.showFluids();
    }

    @Override
    protected void init() {
        super.init();
        rebuildWidgets();
    }

    @Override
    protected void rebuildWidgets() {
        // Each press changes a field and then calls this method, so the old buttons must be
        // dropped first or they would stay stacked under the new ones with stale labels.
        clearWidgets();
        int left = leftPos + 18;
        int top = topPos + 42;
        add("North", left + 78, top, 64, button -> {
            // North and South move centerZ, West and East move centerX, by 16 per press in either
            // direction, with no bound on how far.
            centerZ -= 16;
            rebuildWidgets();
        });
        add("West", left + 10, top + 24, 64, button -> {
            centerX -= 16;
            rebuildWidgets();
        });
        add("East", left + 146, top + 24, 64, button -> {
            centerX += 16;
            rebuildWidgets();
        });
        add("South", left + 78, top + 48, 64, button -> {
            centerZ += 16;
            rebuildWidgets();
        });
        add("Zoom in", left, top + 78, 100, button -> {
            // Steps down by 2 with a floor of 1: 5 becomes 3, then 1, and an even diameter such as
            // 2 drops to 1 rather than 0, which also keeps the zoom division in renderLabels off
            // zero.
            chunkDiameter = Math.max(1, chunkDiameter - 2);
            rebuildWidgets();
        });
        add("Zoom out", left + 120, top + 78, 100, button -> {
            // Steps up by 2 but never past the capture diameter, so a step that would overshoot is
            // clipped to the cap.
            chunkDiameter = Math.min(SnapshotGeometry.CAPTURE_CHUNK_DIAMETER, chunkDiameter + 2);
            rebuildWidgets();
        });
        add("Entities: " + onOff(showEntities), left, top + 104, 100, button -> {
            showEntities = !showEntities;
            rebuildWidgets();
        });
        add("Moving parts: " + onOff(showBlockEntities), left + 120, top + 104, 100, button -> {
            showBlockEntities = !showBlockEntities;
            rebuildWidgets();
        });
        add("Fluids: " + onOff(showFluids), left, top + 130, 100, button -> {
            showFluids = !showFluids;
            rebuildWidgets();
        });
        add("Apply", left + 120, top + 130, 100, button -> apply());
    }

    private void apply() {
        // Position and display id come from the menu unchanged; only the edited values come from
        // this screen. Because the screen closes right after sending, it never shows the server's
        // answer.
        PocketRealmsNetwork.sendToServer(new ServerboundProjectorConfigurationPacket(
                menu.projectorPosition(),
                menu.displayId(),
                centerX,
                centerZ,
                chunkDiameter,
                showEntities,
                showBlockEntities,
                showFluids));
        onClose();
    }

    private void add(String label, int x, int y, int width, Button.OnPress press) {
        addRenderableWidget(Button.builder(Component.literal(label), press)
                .bounds(x, y, width, 20)
                .build());
    }

    private static String onOff(boolean value) {
        return value ? "on" : "off";
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // The whole panel gets a translucent fill, then a darker strip behind the title row.
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xEE161A22);
        graphics.fill(leftPos + 4, topPos + 4, leftPos + imageWidth - 4, topPos + 22, 0xFF283044);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Label coordinates are relative to the panel's top-left corner, so the title sits 8
        // pixels in from it.
        graphics.drawString(font, title, 8, 8, 0xFFFFFF, false);
        // Zoom is relative to the widest area, to two decimals: diameter 7 gives 1.00×, diameter
        // 3 gives 2.33×.
        graphics.drawCenteredString(font,
                "Center: " + centerX + ", " + centerZ
                        + "  •  Area: " + chunkDiameter + "×" + chunkDiameter + " chunks"
                        + "  •  Zoom: " + String.format(Locale.ROOT, "%.2f", (double) SnapshotGeometry.CAPTURE_CHUNK_DIAMETER / chunkDiameter) + "×",
                imageWidth / 2, 26, 0xA7D8FF);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Order matters: the backdrop first, then the panel, widgets and labels through
        // super.render, and the tooltip last so it draws over everything.
        renderBackground(graphics, mouseX, mouseY, partialTick);
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }
}
