/*
 * Shows a paged, scrollable list of realms that a door can be reconnected to, lets the player pick
 * one, and sends page changes, back and connect requests to the server. The menu supplies the page
 * number, page count, options, door position and id, and the last result, while the screen itself
 * keeps only the selected realm id. Each init or row click rebuilds every widget from the menu and
 * carries the list's scroll position over, so the enabled states and checked marks follow the
 * current state. Changing page sends an OPEN request to the server instead of paging locally.
 */
package com.cyvitro.pocketrealms.screen;

import com.cyvitro.pocketrealms.door.management.RealmReconnectOption;
import com.cyvitro.pocketrealms.menu.RealmDoorReconnectMenu;
import com.cyvitro.pocketrealms.network.PocketRealmsNetwork;
import com.cyvitro.pocketrealms.network.packet.ServerboundReconnectDoorPacket;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class RealmDoorReconnectScreen extends AbstractContainerScreen<RealmDoorReconnectMenu> {
    /**
     * Realm id picked by the player; null until a row is clicked, kept across rebuilds, and only
     * sent with CONNECT requests.
     */
    private UUID selected;
    /**
     * Current list widget, read at the start of each rebuild to recover its scroll amount.
     */
    private ScrollableChecklist choices;

    public RealmDoorReconnectScreen(
            final RealmDoorReconnectMenu menu,
            final Inventory inventory,
            final Component title
    ) {
        super(menu, inventory, title);
        // Set in the constructor because the superclass init centres the panel from imageWidth and
        // imageHeight to get leftPos and topPos.
        this.imageWidth = 320;
        this.imageHeight = 238;
    }

    @Override
    protected void init() {
        super.init();
        // Runs after super.init so that leftPos and topPos are already computed, since every
        // widget bound is offset by them.
        rebuildWidgets();
    }

    protected void rebuildWidgets() {
        // Keeps the list's scroll position across rebuilds.
        final double previousScroll = choices == null ? 0.0D : choices.scrollAmount();
        // Removing the old widgets first stops each rebuild from stacking duplicate buttons and
        // lists.
        clearWidgets();
        final Button previous = button(
                "<",
                12,
                28,
                28,
                ignored -> request(ServerboundReconnectDoorPacket.Action.OPEN, menu.page() - 1)
        );
        // Pages are zero-based, so the previous button is disabled on page 0.
        previous.active = menu.page() > 0;
        final Button next = button(
                ">",
                imageWidth - 40,
                28,
                28,
                ignored -> request(ServerboundReconnectDoorPacket.Action.OPEN, menu.page() + 1)
        );
        // With 3 pages, page index 2 gives 2 + 1 < 3, which is false, so next is disabled on the
        // last page.
        next.active = menu.page() + 1 < menu.totalPages();
        choices = addRenderableWidget(new ScrollableChecklist(
                leftPos + 12,
                topPos + 58,
                imageWidth - 24,
                104,
                menu.options().stream()
                        .map(option -> new ScrollableChecklist.Option(
                                label(option),
                                option.realmId().equals(selected),
                                () -> {
                                    // Rebuilding after the selection changes redraws the checked
                                    // marks and enables the connect button.
                                    selected = option.realmId();
                                    rebuildWidgets();
                                }
                        ))
                        .toList()
        ));
        // Applied after the new list exists, because a fresh list does not start at the old scroll
        // position.
        choices.setScrollAmount(previousScroll);
        button(
                Component.translatable("menu.pocketrealms.reconnect.back").getString(),
                12,
                208,
                106,
                ignored -> request(ServerboundReconnectDoorPacket.Action.BACK, menu.page())
        );
        final Button connect = button(
                Component.translatable("menu.pocketrealms.reconnect.confirm").getString(),
                124,
                208,
                imageWidth - 136,
                ignored -> request(ServerboundReconnectDoorPacket.Action.CONNECT, menu.page())
        );
        // Connect stays disabled until a realm is selected, so a CONNECT request is not sent with
        // a null id.
        connect.active = selected != null;
    }

    private static String label(final RealmReconnectOption option) {
        // Resolves the option text to a plain string at build time, filling in the realm number,
        // the lowercased world type name, the width and the depth.
        return Component.translatable(
                "menu.pocketrealms.reconnect.option",
                option.realmNumber(),
                option.worldType().name().toLowerCase(Locale.ROOT),
                option.width(),
                option.depth()
        ).getString();
    }

    private Button button(
            final String label,
            final int relativeX,
            final int relativeY,
            final int width,
            final Button.OnPress action
    ) {
        // Every button is 20 pixels tall, and its relative coordinates are shifted by the panel
        // origin.
        return addRenderableWidget(Button.builder(
                        Component.literal(label),
                        action
                )
                .bounds(leftPos + relativeX, topPos + relativeY, width, 20)
                .build());
    }

    /**
     * Only CONNECT carries the selected id; OPEN, BACK and CONNECT all carry a page, with BACK and
     * CONNECT sending the current one.
     */
    private void request(final ServerboundReconnectDoorPacket.Action action, final int page) {
        PocketRealmsNetwork.sendToServer(new ServerboundReconnectDoorPacket(
                action,
                menu.containerId,
                menu.lowerPosition(),
                menu.doorId(),
                page,
                action == ServerboundReconnectDoorPacket.Action.CONNECT ? selected : null
        ));
    }

    @Override
    protected void renderBg(final GuiGraphics graphics, final float partialTick, final int mouseX, final int mouseY) {
        // Draws a translucent ARGB panel, then a header strip inset by 4 pixels and 16 pixels tall
        // behind the title.
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xEE161A22);
        graphics.fill(leftPos + 4, topPos + 4, leftPos + imageWidth - 4, topPos + 20, 0xFF283044);
    }

    @Override
    protected void renderLabels(final GuiGraphics graphics, final int mouseX, final int mouseY) {
        graphics.drawString(font, title, 8, 8, 0xFFFFFF, false);
        // The zero-based page is shown one-based, so page 0 of 3 reads as 1 of 3.
        graphics.drawCenteredString(
                font,
                Component.translatable(
                        "menu.pocketrealms.reconnect.page",
                        menu.page() + 1,
                        menu.totalPages()
                ),
                imageWidth / 2,
                34,
                0xA7D8FF
        );
        // These two notices fall inside the list's area (y 58 to 162), which is empty when there
        // are no options.
        if (menu.options().isEmpty()) {
            line(graphics, Component.translatable("menu.pocketrealms.reconnect.empty"), 80, 0xD8D8D8);
            line(graphics, Component.translatable("menu.pocketrealms.reconnect.ready_only"), 96, 0x8F9AAF);
        }
        // Looks for the selection among this page's options; if it is not on the page, the primary
        // or secondary hint is left out.
        final RealmReconnectOption option = menu.options().stream()
                .filter(value -> value.realmId().equals(selected))
                .findFirst()
                .orElse(null);
        line(graphics, Component.translatable("menu.pocketrealms.reconnect.preserved"), 168, 0xD8D8D8);
        if (option != null) {
            line(
                    graphics,
                    Component.translatable(option.missingPrimary()
                            ? "menu.pocketrealms.reconnect.primary"
                            : "menu.pocketrealms.reconnect.secondary"),
                    180,
                    0xA7D8FF
            );
        }
        // The message key is built from the result enum's name in lowercase.
        if (menu.result() != null) {
            line(
                    graphics,
                    Component.translatable("message.pocketrealms.reconnect."
                            + menu.result().name().toLowerCase(Locale.ROOT)),
                    194,
                    0xFF9999
            );
        }
    }

    /**
     * The limit of imageWidth - 24, which is 296 pixels, matches the 12-pixel margin on each side,
     * and getString drops any styling.
     */
    private void line(
            final GuiGraphics graphics,
            final Component text,
            final int y,
            final int color
    ) {
        // Cuts the text to fit the panel width.
        graphics.drawString(
                font,
                font.plainSubstrByWidth(text.getString(), imageWidth - 24),
                12,
                y,
                color,
                false
        );
    }

    @Override
    public void render(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
        // Background first, then the panel, widgets and labels, with the tooltip last so it draws
        // on top.
        renderBackground(graphics, mouseX, mouseY, partialTick);
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }
}
