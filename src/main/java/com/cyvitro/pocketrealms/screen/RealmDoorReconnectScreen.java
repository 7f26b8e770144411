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
     * Kept across page changes and list rebuilds. Null until a row is picked, which keeps the
     * connect button disabled.
     */
    private UUID selected;
    private ScrollableChecklist choices;

    public RealmDoorReconnectScreen(
            final RealmDoorReconnectMenu menu,
            final Inventory inventory,
            final Component title
    ) {
        super(menu, inventory, title);
        // Panel is 320 by 238. The bottom buttons at y 208 with height 20 end at 228, inside the
        // panel.
        this.f_97726_ = 320;
        this.f_97727_ = 238;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        m_232761_();
    }

    protected void m_232761_() {
        // Keeps the list's scroll position across rebuilds.
        final double previousScroll = choices == null ? 0.0D : choices.scrollAmount();
        // The old scroll amount must be read before the list is replaced below, or it is lost.
        m_169413_();
        final Button previous = button(
                "<",
                12,
                28,
                28,
                ignored -> request(ServerboundReconnectDoorPacket.Action.OPEN, f_97732_.page() - 1)
        );
        // Pages count from zero, so this stays disabled on the first page and never requests page
        // -1.
        previous.f_93623_ = f_97732_.page() > 0;
        final Button next = button(
                ">",
                f_97726_ - 40,
                28,
                28,
                ignored -> request(ServerboundReconnectDoorPacket.Action.OPEN, f_97732_.page() + 1)
        );
        // With 3 total pages, this is enabled only on pages 0 and 1.
        next.f_93623_ = f_97732_.page() + 1 < f_97732_.totalPages();
        choices = m_142416_(new ScrollableChecklist(
                f_97735_ + 12,
                f_97736_ + 58,
                f_97726_ - 24,
                104,
                f_97732_.options().stream()
                        .map(option -> new ScrollableChecklist.Option(
                                label(option),
                                option.realmId().equals(selected),
                                () -> {
                                    // Picking a row rebuilds every widget, so the checked row and
                                    // the connect button reflect the new pick.
                                    selected = option.realmId();
                                    m_232761_();
                                }
                        ))
                        .toList()
        ));
        // Restored only after the list is built from the current options.
        choices.setScrollAmount(previousScroll);
        button(
                Component.m_237115_("menu.pocketrealms.reconnect.back").getString(),
                12,
                208,
                106,
                ignored -> request(ServerboundReconnectDoorPacket.Action.BACK, f_97732_.page())
        );
        final Button connect = button(
                Component.m_237115_("menu.pocketrealms.reconnect.confirm").getString(),
                124,
                208,
                f_97726_ - 136,
                ignored -> request(ServerboundReconnectDoorPacket.Action.CONNECT, f_97732_.page())
        );
        connect.f_93623_ = selected != null;
    }

    private static String label(final RealmReconnectOption option) {
        return Component.m_237110_(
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
        // Positions are relative to the panel corner, and every button is 20 high.
        return m_142416_(Button.m_253074_(
                        Component.m_237113_(label),
                        action
                )
                .m_252987_(f_97735_ + relativeX, f_97736_ + relativeY, width, 20)
                .m_253136_());
    }

    /**
     * The realm id is sent only with CONNECT. OPEN and BACK send null. BACK and CONNECT carry the
     * current page.
     */
    private void request(final ServerboundReconnectDoorPacket.Action action, final int page) {
        PocketRealmsNetwork.CHANNEL.sendToServer(new ServerboundReconnectDoorPacket(
                action,
                f_97732_.f_38840_,
                f_97732_.lowerPosition(),
                f_97732_.doorId(),
                page,
                action == ServerboundReconnectDoorPacket.Action.CONNECT ? selected : null
        ));
    }

    @Override
    protected void m_7286_(final GuiGraphics graphics, final float partialTick, final int mouseX, final int mouseY) {
        graphics.m_280509_(f_97735_, f_97736_, f_97735_ + f_97726_, f_97736_ + f_97727_, 0xEE161A22);
        graphics.m_280509_(f_97735_ + 4, f_97736_ + 4, f_97735_ + f_97726_ - 4, f_97736_ + 20, 0xFF283044);
    }

    @Override
    protected void m_280003_(final GuiGraphics graphics, final int mouseX, final int mouseY) {
        graphics.m_280614_(f_96547_, f_96539_, 8, 8, 0xFFFFFF, false);
        // Shown one-based: page 0 of 3 is passed as 1 and 3.
        graphics.m_280653_(
                f_96547_,
                Component.m_237110_(
                        "menu.pocketrealms.reconnect.page",
                        f_97732_.page() + 1,
                        f_97732_.totalPages()
                ),
                f_97726_ / 2,
                34,
                0xA7D8FF
        );
        if (f_97732_.options().isEmpty()) {
            line(graphics, Component.m_237115_("menu.pocketrealms.reconnect.empty"), 80, 0xD8D8D8);
            line(graphics, Component.m_237115_("menu.pocketrealms.reconnect.ready_only"), 96, 0x8F9AAF);
        }
        // Only the current page's options are searched. If the selected realm is on another page,
        // this is null and no primary or secondary line is drawn.
        final RealmReconnectOption option = f_97732_.options().stream()
                .filter(value -> value.realmId().equals(selected))
                .findFirst()
                .orElse(null);
        line(graphics, Component.m_237115_("menu.pocketrealms.reconnect.preserved"), 168, 0xD8D8D8);
        if (option != null) {
            line(
                    graphics,
                    Component.m_237115_(option.missingPrimary()
                            ? "menu.pocketrealms.reconnect.primary"
                            : "menu.pocketrealms.reconnect.secondary"),
                    180,
                    0xA7D8FF
            );
        }
        // The message key comes from the lowercased enum name, so a constant FOO maps to
        // message.pocketrealms.reconnect.foo.
        if (f_97732_.result() != null) {
            line(
                    graphics,
                    Component.m_237115_("message.pocketrealms.reconnect."
                            + f_97732_.result().name().toLowerCase(Locale.ROOT)),
                    194,
                    0xFF9999
            );
        }
    }

    /**
     * Text starts at x 12. Cutting at width minus 24 leaves the same 12-pixel margin on the right,
     * which is 296 pixels for a 320-wide panel.
     */
    private void line(
            final GuiGraphics graphics,
            final Component text,
            final int y,
            final int color
    ) {
        // Cuts the text to fit the panel width.
        graphics.m_280056_(
                f_96547_,
                f_96547_.m_92834_(text.getString(), f_97726_ - 24),
                12,
                y,
                color,
                false
        );
    }

    @Override
    public void m_88315_(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        m_280072_(graphics, mouseX, mouseY);
    }
}
