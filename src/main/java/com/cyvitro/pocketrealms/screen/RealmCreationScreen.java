/*
 * Lets a player edit a realm creation draft on the client across twelve pages, then save, validate
 * and submit it to the server. Each edit builds a new configuration through its with-methods and
 * passes it to stage, which keeps it locally and marks the draft dirty. saveChanges sends it with
 * the last known revision; validation and submission are only sent once nothing is unsaved. Any
 * request sets awaitingResponse, which blocks edits and disables the controls until
 * acceptServerResult applies the server's revision, status, configuration and issues. Every change
 * rebuilds all widgets, and checklist scroll offsets are carried across rebuilds per page.
 */
package com.cyvitro.pocketrealms.screen;

import com.cyvitro.pocketrealms.creation.RealmBiomeMode;
import com.cyvitro.pocketrealms.creation.RealmCreationOptions;
import com.cyvitro.pocketrealms.creation.RealmDraftConfiguration;
import com.cyvitro.pocketrealms.creation.RealmDraftStatus;
import com.cyvitro.pocketrealms.creation.RealmSizeTier;
import com.cyvitro.pocketrealms.creation.RealmTerrainPreset;
import com.cyvitro.pocketrealms.creation.RealmValidationIssue;
import com.cyvitro.pocketrealms.creation.RealmWorldFeature;
import com.cyvitro.pocketrealms.menu.RealmCreationMenu;
import com.cyvitro.pocketrealms.network.PocketRealmsNetwork;
import com.cyvitro.pocketrealms.network.packet.ClientboundRealmDraftResultPacket;
import com.cyvitro.pocketrealms.network.packet.ServerboundRealmDraftPacket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/**
 * Client-only management surface for creation drafts.
 */
public final class RealmCreationScreen
extends AbstractContainerScreen<RealmCreationMenu> {

    /**
     * Page names in page-number order: the index is the value of page, the switches in
     * rebuildWidgets and renderLabels key on these positions, and each name forms the translation
     * key for the page heading, so inserting or reordering entries shifts all of them.
     */
    private static final String[] PAGES = {
            "overview", "size", "biomes", "terrain", "features", "environment",
            "rules", "resources", "automation", "miniature", "preview", "confirmation"
    };

    private int page;
    /**
     * Draft revision sent with every request; it starts from the menu and is only replaced by a
     * server result.
     */
    private long revision;
    /**
     * Local working copy; stage replaces it on each edit, and acceptServerResult replaces it when
     * the reply carries one.
     */
    private RealmDraftConfiguration configuration;
    private RealmDraftStatus status = RealmDraftStatus.EDITING;
    private List<RealmValidationIssue> issues = List.of();
    /**
     * Set when a request is sent and cleared only in acceptServerResult; while set, edits and
     * further requests are ignored and the controls are inactive.
     */
    private boolean awaitingResponse;
    /**
     * Set by any staged edit and cleared only by a server reply; validation and submission are
     * refused while it is true.
     */
    private boolean dirty;
    /**
     * Scroll offsets keyed by page number, each array indexed by the order in which that page's
     * checklists are created; for example page 2 stored as [12.0, 40.0] restores 12.0 on the
     * biome-mode list and 40.0 on the biome list.
     */
    private final Map<Integer, double[]> checklistScroll = new LinkedHashMap<>();
    /**
     * Gives each checklist added during a rebuild its position in the saved scroll array; reset to
     * 0 at the start of every rebuild.
     */
    private int checklistIndex;

    public RealmCreationScreen(RealmCreationMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 286;
        imageHeight = 218;
        revision = menu.revision();
        configuration = menu.configuration();
    }

    @Override
    protected void init() {
        super.init();
        rebuildWidgets();
    }

    @Override
    protected void rebuildWidgets() {
        // Must run before clearWidgets, since the checklists holding the current offsets are
        // discarded there.
        rememberChecklistScroll();
        clearWidgets();
        checklistIndex = 0;
        int x = leftPos + 12;
        int top = topPos + 24;
        addButton("<", x, top, 24, button -> changePage(-1));
        addButton(">", leftPos + imageWidth - 36, top, 24, button -> changePage(1));

        // Content area shared by the checklist pages; pages 0, 8 and 9 add no widgets here and
        // only show text from renderLabels.
        int y = topPos + 54;
        int height = 124;
        switch (page) {
            // CUSTOM is not offered, so this screen never selects that tier itself.
            case 1 -> addChecklist(
                    x, y, imageWidth - 24, height,
                    Arrays.stream(RealmSizeTier.values())
                            .filter(size -> size != RealmSizeTier.CUSTOM)
                            .map(size -> option(display(size),
                                    configuration.sizeTier() == size,
                                    () -> selectSize(size))).toList());
            case 2 -> {
                // Two checklists on this page: modes first at scroll index 0, then biomes at index
                // 1, so their creation order must stay fixed for restored offsets to match.
                addChecklist(
                        x, y, 96, height,
                        Arrays.stream(RealmBiomeMode.values())
                                .map(mode -> option(display(mode),
                                        configuration.biomeMode() == mode,
                                        () -> selectBiomeMode(mode))).toList());
                addChecklist(
                        x + 102, y, imageWidth - 126, height,
                        availableBiomes().stream()
                                .map(biome -> option(
                                        biome.toString(),
                                        configuration.biomes().contains(biome),
                                        () -> toggleBiome(biome))).toList());
            }
            case 3 -> addChecklist(
                    x, y, imageWidth - 24, height,
                    Arrays.stream(RealmTerrainPreset.values())
                            .filter(preset -> preset != RealmTerrainPreset.CUSTOM)
                            .map(preset -> option(display(preset),
                                    configuration.terrainPreset() == preset,
                                    () -> selectTerrain(preset))).toList());
            case 4 -> addChecklist(
                    x, y, imageWidth - 24, height,
                    Arrays.stream(RealmWorldFeature.values())
                            .map(feature -> option(display(feature),
                                    configuration.features().contains(feature),
                                    () -> toggleFeature(feature))).toList());
            case 5 -> {
                // Time modes, sky modes and the weather toggle share one list, so they scroll
                // together and use a single saved offset.
                List<ScrollableChecklist.Option> options = new ArrayList<>();
                for (RealmCreationOptions.TimeMode mode : RealmCreationOptions.TimeMode.values()) {
                    options.add(option("Time: " + display(mode),
                            configuration.timeMode() == mode,
                            () -> selectTime(mode)));
                }
                for (RealmCreationOptions.SkyMode mode : RealmCreationOptions.SkyMode.values()) {
                    options.add(option("Sky: " + display(mode),
                            configuration.skyMode() == mode,
                            () -> selectSky(mode)));
                }
                options.add(option("Weather enabled",
                        configuration.weatherEnabled(), this::toggleWeather));
                addChecklist(x, y, imageWidth - 24, height, options);
            }
            case 6 -> addChecklist(
                    x, y, imageWidth - 24, height,
                    Arrays.stream(RealmCreationOptions.GameplayRule.values())
                            .map(rule -> option(display(rule),
                                    configuration.gameplayRules().contains(rule),
                                    () -> toggleRule(rule))).toList());
            case 7 -> addChecklist(
                    x, y, imageWidth - 24, height,
                    availableStructures().stream()
                            .map(structure -> option(structure.toString(),
                                    configuration.structures().contains(structure),
                                    () -> toggleStructure(structure))).toList());
            // While edits are unsaved the same button saves instead, because validateDraft sends
            // no configuration and refuses to run while dirty.
            case 10 -> addWide(dirty ? "Save changes before validation"
                    : "Validate configuration", topPos + 126, button -> {
                if (dirty) {
                    saveChanges();
                } else {
                    validateDraft();
                }
            });
            case 11 -> {
                addWide(dirty ? "Save changes before validation"
                        : "Validate configuration", topPos + 100, button -> {
                    if (dirty) {
                        saveChanges();
                    } else {
                        validateDraft();
                    }
                });
                // submitDraft drops the press while edits are unsaved; a VALIDATED status is not
                // checked here, renderLabels only hints at it.
                addWide("Create pocket realm", topPos + 126, button -> submitDraft());
            }
            default -> {
            }
        }
        // Section pages 1 to 7 get a save button whose label also reports the dirty state;
        // setControlsActive finds it by the "All changes saved" text, so that string must match in
        // both places.
        if (page >= 1 && page <= 7) {
            addWide(dirty ? "Save section changes"
                    : "All changes saved", topPos + 182, button -> saveChanges());
        }
        // Runs last so it reaches the widgets just added.
        setControlsActive();
    }

    private static ScrollableChecklist.Option option(
            String label,
            boolean selected,
            Runnable toggle) {
        return new ScrollableChecklist.Option(label, selected, toggle);
    }

    /**
     * Creates a checklist and restores its earlier offset when the page's saved array has an entry
     * at this checklist's position; a list with no saved offset keeps its starting scroll.
     */
    private void addChecklist(
            int x,
            int y,
            int width,
            int height,
            List<ScrollableChecklist.Option> options) {
        int index = checklistIndex++;
        ScrollableChecklist list = new ScrollableChecklist(x, y, width, height, options);
        double[] scroll = checklistScroll.get(page);
        if (scroll != null && index < scroll.length) {
            list.setScrollAmount(scroll[index]);
        }
        addRenderableWidget(list);
    }

    private void rememberChecklistScroll() {
        // Children come back in the order they were added, so the offsets line up with the
        // checklistIndex positions used when restoring.
        List<ScrollableChecklist> current = children().stream()
                .filter(ScrollableChecklist.class::isInstance)
                .map(ScrollableChecklist.class::cast)
                .toList();
        // Pages without checklists leave the stored entry alone, so a rebuild of such a page never
        // erases offsets.
        if (current.isEmpty()) {
            return;
        }
        double[] scroll = new double[current.size()];
        for (int index = 0; index < current.size(); index++) {
            scroll[index] = current.get(index).scrollAmount();
        }
        checklistScroll.put(page, scroll);
    }

    private void changePage(int delta) {
        // Store the offsets under the page they belong to before switching
        rememberChecklistScroll();
        // Clearing before the page number changes matters: rebuildWidgets calls
        // rememberChecklistScroll again, and with the old lists still present it would file their
        // offsets under the new page.
        clearWidgets();
        // floorMod wraps both ways: page 0 with delta -1 gives 11, and page 11 with +1 gives 0.
        page = Math.floorMod(page + delta, PAGES.length);
        rebuildWidgets();
    }

    private void selectSize(RealmSizeTier size) {
        // A new tier resets both width and depth to that tier's default size.
        if (configuration.sizeTier() != size) {
            stage(configuration.withSize(
                    size, size.defaultSize(), size.defaultSize()));
        }
    }

    private void selectBiomeMode(RealmBiomeMode mode) {
        if (configuration.biomeMode() == mode) {
            return;
        }
        List<ResourceLocation> biomes = configuration.biomes();
        // Switching to a single biome keeps only the first entry, so [plains, forest] becomes
        // [plains]; other switches keep the list as it is.
        if (mode == RealmBiomeMode.SINGLE_BIOME && biomes.size() > 1) {
            biomes = List.of(biomes.get(0));
        }
        stage(configuration.withBiome(mode, biomes));
    }

    private void toggleBiome(ResourceLocation biome) {
        // LinkedHashSet keeps insertion order, so the first biome, the one shown on the overview
        // page, stays first.
        LinkedHashSet<ResourceLocation> biomes =
                new LinkedHashSet<>(configuration.biomes());
        // In single-biome mode a click replaces the selection; in other modes it toggles
        // membership.
        if (configuration.biomeMode() == RealmBiomeMode.SINGLE_BIOME) {
            biomes.clear();
            biomes.add(biome);
        } else if (!biomes.remove(biome)) {
            biomes.add(biome);
        }
        // Outside VOID the selection may not become empty: unchecking the only selected biome puts
        // it back, and stage ignores the result when it equals the current configuration.
        if (biomes.isEmpty() && configuration.biomeMode() != RealmBiomeMode.VOID) {
            biomes.add(biome);
        }
        stage(configuration.withBiome(configuration.biomeMode(), List.copyOf(biomes)));
    }

    private void selectTerrain(RealmTerrainPreset preset) {
        if (configuration.terrainPreset() == preset) {
            return;
        }
        RealmDraftConfiguration next = configuration.withTerrain(preset);
        // Cavern terrain forces the enclosed-cavern sky while keeping time and weather; void
        // terrain clears features and structures. Other presets change only the terrain.
        if (preset == RealmTerrainPreset.CAVERN) {
            next = next.withEnvironment(next.timeMode(),
                    RealmCreationOptions.SkyMode.ENCLOSED_CAVERN, next.weatherEnabled());
        } else if (preset == RealmTerrainPreset.VOID) {
            next = next.withFeatures(Set.of()).withStructures(Set.of());
        }
        stage(next);
    }

    private void toggleFeature(RealmWorldFeature feature) {
        // EnumSet.copyOf rejects an empty collection that is not itself an EnumSet, so an empty
        // selection starts from noneOf instead.
        EnumSet<RealmWorldFeature> features = configuration.features().isEmpty()
                ? EnumSet.noneOf(RealmWorldFeature.class)
                : EnumSet.copyOf(configuration.features());
        if (!features.remove(feature)) {
            features.add(feature);
        }
        stage(configuration.withFeatures(features));
    }

    private void selectTime(RealmCreationOptions.TimeMode time) {
        if (configuration.timeMode() != time) {
            stage(configuration.withEnvironment(
                    time, configuration.skyMode(), configuration.weatherEnabled()));
        }
    }

    private void selectSky(RealmCreationOptions.SkyMode sky) {
        if (configuration.skyMode() != sky) {
            stage(configuration.withEnvironment(
                    configuration.timeMode(), sky, configuration.weatherEnabled()));
        }
    }

    private void toggleWeather() {
        boolean weather = !configuration.weatherEnabled();
        RealmDraftConfiguration next = configuration.withEnvironment(
                configuration.timeMode(), configuration.skyMode(), weather);
        // Turning weather off also drops the weather-cycle rule; turning it back on does not
        // restore that rule.
        if (!weather && next.gameplayRules().contains(
                RealmCreationOptions.GameplayRule.WEATHER_CYCLE)) {
            EnumSet<RealmCreationOptions.GameplayRule> rules =
                    EnumSet.copyOf(next.gameplayRules());
            rules.remove(RealmCreationOptions.GameplayRule.WEATHER_CYCLE);
            next = next.withGameplayRules(rules);
        }
        stage(next);
    }

    private void toggleRule(RealmCreationOptions.GameplayRule rule) {
        // Same empty-set guard as in toggleFeature, for the same EnumSet.copyOf reason.
        EnumSet<RealmCreationOptions.GameplayRule> rules =
                configuration.gameplayRules().isEmpty()
                        ? EnumSet.noneOf(RealmCreationOptions.GameplayRule.class)
                        : EnumSet.copyOf(configuration.gameplayRules());
        if (!rules.remove(rule)) {
            rules.add(rule);
        }
        stage(configuration.withGameplayRules(rules));
    }

    private void toggleStructure(ResourceLocation structure) {
        Set<ResourceLocation> structures =
                new LinkedHashSet<>(configuration.structures());
        if (!structures.remove(structure)) {
            structures.add(structure);
        }
        stage(configuration.withStructures(structures));
    }

    private void stage(RealmDraftConfiguration next) {
        // Edits are dropped while a request is pending, so nothing can change between sending and
        // the reply, and acceptServerResult can clear dirty without losing edits.
        if (awaitingResponse || next.equals(configuration)) {
            return;
        }
        configuration = next;
        dirty = true;
        // Any change makes the last validation stale, so status returns to EDITING and old issues
        // are cleared.
        status = RealmDraftStatus.EDITING;
        issues = List.of();
        rebuildWidgets();
    }

    private void saveChanges() {
        if (awaitingResponse || !dirty) {
            return;
        }
        awaitingResponse = true;
        // Only UPDATE carries the configuration, together with the revision last received.
        PocketRealmsNetwork.sendToServer(new ServerboundRealmDraftPacket(
                ServerboundRealmDraftPacket.Action.UPDATE,
                menu.doorId(), revision, configuration));
        // Rebuild so the new awaitingResponse value disables the controls at once.
        rebuildWidgets();
    }

    private void validateDraft() {
        if (awaitingResponse || dirty) {
            return;
        }
        awaitingResponse = true;
        // Sends only the revision and no configuration, which is why it is refused while edits are
        // unsaved.
        PocketRealmsNetwork.sendToServer(new ServerboundRealmDraftPacket(
                ServerboundRealmDraftPacket.Action.VALIDATE,
                menu.doorId(), revision, null));
        rebuildWidgets();
    }

    private void submitDraft() {
        if (awaitingResponse || dirty) {
            return;
        }
        awaitingResponse = true;
        // Same rule as validation: no configuration is sent, so the press is refused while edits
        // are unsaved.
        PocketRealmsNetwork.sendToServer(new ServerboundRealmDraftPacket(
                ServerboundRealmDraftPacket.Action.SUBMIT,
                menu.doorId(), revision, null));
        rebuildWidgets();
    }

    /**
     * Applies a server reply: takes its revision, status and issues, keeps the local configuration
     * when the reply carries none, and ends the waiting state; clearing dirty loses nothing
     * because stage refused edits while the request was pending.
     */
    public void acceptServerResult(ClientboundRealmDraftResultPacket result) {
        revision = result.revision();
        status = result.status();
        if (result.configuration() != null) {
            configuration = result.configuration();
        }
        issues = result.issues();
        awaitingResponse = false;
        dirty = false;
        rebuildWidgets();
    }

    private List<ResourceLocation> availableBiomes() {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a client level there is no registry to read, so only the already chosen biomes
        // are listed; the same fallback is used when the biome registry is absent.
        if (minecraft.level == null) {
            return configuration.biomes();
        }
        return minecraft.level.registryAccess()
                .registry(Registries.BIOME)
                .map(registry -> {
                    List<ResourceLocation> biomes =
                            new ArrayList<>(registry.keySet());
                    // Sorting by the id string fixes the row order, so rows and restored scroll
                    // offsets stay in place between rebuilds.
                    biomes.sort(Comparator.comparing(ResourceLocation::toString));
                    return biomes;
                })
                .orElseGet(() -> configuration.biomes());
    }

    private List<ResourceLocation> availableStructures() {
        return menu.availableStructures();
    }

    private String selectedBiome() {
        // Reports the first biome, which in a multi-biome draft is the earliest one still
        // selected.
        return configuration.biomes().isEmpty()
                ? "none" : configuration.biomes().get(0).toString();
    }

    private static String display(Enum<?> value) {
        // Turns an enum constant into label text, so ENCLOSED_CAVERN becomes "enclosed cavern".
        return value.name().toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    private static String onOff(boolean enabled) {
        return enabled ? "enabled" : "disabled";
    }

    private void addWide(String label, int y, Button.OnPress press) {
        // Spans the panel width minus a 12-pixel margin on each side.
        addButton(label, leftPos + 12, y, imageWidth - 24, press);
    }

    private void addButton(String label, int x, int y, int width, Button.OnPress press) {
        addRenderableWidget(Button.builder(Component.literal(label), press)
                .bounds(x, y, width, 20)
                .build());
    }

    private void setControlsActive() {
        // While waiting, every button and checklist is inactive, including the page arrows, so the
        // page cannot change until the reply arrives.
        children().forEach(child -> {
            if (child instanceof Button button) {
                button.active = !awaitingResponse;
            }
            if (child instanceof ScrollableChecklist list) {
                list.active = !awaitingResponse;
            }
        });
        // When there is nothing to save, the save button is found by its label text and disabled.
        if (!dirty && page >= 1 && page <= 7) {
            children().stream()
                    .filter(Button.class::isInstance)
                    .map(Button.class::cast)
                    .filter(button -> button.getMessage().getString().equals("All changes saved"))
                    .forEach(button -> button.active = false);
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // The whole panel gets a translucent fill, then a darker strip behind the title row.
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xEE161A22);
        graphics.fill(leftPos + 4, topPos + 4, leftPos + imageWidth - 4, topPos + 20, 0xFF283044);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Label coordinates are relative to the panel's top-left corner, like the 12-pixel margins
        // used by line.
        graphics.drawString(font, title, 8, 8, 0xFFFFFF, false);
        graphics.drawCenteredString(font,
                Component.translatable("menu.pocketrealms.page." + PAGES[page]),
                imageWidth / 2, 30, 0xA7D8FF);

        // Text rows start here on the overview, automation and miniature pages; pages 10 and 11
        // add 30 to clear their buttons.
        int y = 126;
        switch (page) {
            case 0 -> {
                line(graphics, "Size: " + display(configuration.sizeTier())
                        + " (" + configuration.width() + " x "
                        + configuration.depth() + ")", y);
                line(graphics, "Biome: " + selectedBiome(), y + 12);
                line(graphics, "Terrain: " + display(configuration.terrainPreset()), y + 24);
                line(graphics, "Features: " + configuration.features().size(), y + 36);
            }
            case 8 -> line(graphics,
                    "No automation options are available in this build.", y);
            case 9 -> line(graphics,
                    "Miniature defaults are configured when a projector is placed.", y);
            // Only the first validation issue is shown. These two pages write below their buttons,
            // which end at 146.
            case 10 -> line(graphics,
                    issues.isEmpty() ? "Run validation to check this draft."
                            : issues.get(0).message(), y + 30);
            // Reflects only the last status from the server, which stage resets to EDITING on any
            // edit.
            case 11 -> line(graphics,
                    status == RealmDraftStatus.VALIDATED
                            ? "Ready to create."
                            : "Validate before creating.", y + 30);
            default -> {
            }
        }
        // Footer shows the revision, then either "unsaved" or the last status, plus a saving
        // marker while a request is pending.
        graphics.drawString(font, "Revision " + revision
                        + (dirty ? "  •  unsaved" : "  •  " + status)
                        + (awaitingResponse ? "  •  saving…" : ""),
                12, imageHeight - 16, 0x8F9AAF, false);
    }

    private void line(GuiGraphics graphics, String text, int y) {
        // Cuts text at the panel width minus margins instead of wrapping, so a long validation
        // message loses its end.
        graphics.drawString(font, font.plainSubstrByWidth(text, imageWidth - 24),
                12, y, 0xD8D8D8, false);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Same order as the projector screen: backdrop, then panel and widgets through
        // super.render, then the tooltip on top.
        renderBackground(graphics, mouseX, mouseY, partialTick);
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }
}
