/*
 * Holds the fixed content of the in-game field guide as an ordered, unmodifiable list of chapters.
 * Each chapter pairs a title and body with an item id string, a side note and a recipe flag. All
 * of it is static data built once when the class initialises, and nothing here changes it
 * afterwards. Chapter order is simply list order, and some entries refer to their neighbours, so
 * the list is read as a sequence rather than looked up by key.
 */
package com.cyvitro.pocketrealms.guide;

import java.util.List;

/**
 * Final with a private constructor, so it serves only as a holder for the static chapter list.
 */
public final class RealmGuideContents {
    /**
     * One guide page. item is a bare id string without a namespace, and several chapters share one
     * (realm_door appears four times, spatial_core and realm_guide twice each). note uses \n
     * escapes for its line breaks, while text relies on text-block paragraphs. recipe is true for
     * seven of the thirteen chapters, whose items are spatial_core, realm_door,
     * realm_core_extender, miniature_projector, realm_item_interface, realm_fluid_interface and
     * realm_guide.
     */
    public record Chapter(String title, String text, String item, String note, boolean recipe) {}
    /**
     * List.of rejects null elements and cannot be added to or reordered, so page order is fixed
     * here. Index 0 is the introduction and index 12 is the replacement-guide chapter. The note at
     * index 1 tells the reader to turn the page for the Realm Door, which holds only while that
     * chapter stays at index 2. Each body is a text block: common indentation is stripped and
     * blank lines become paragraph breaks. The closing quotes sit on the last text line, so no
     * string ends in a newline. Figures in the prose, such as 16 blueprints or 32 blocks per side,
     * are literal text.
     */
    public static final List<Chapter> CHAPTERS = List.of(
            new Chapter("A world beyond the door", """
                    A Pocket Realm is your own bounded building space, reached through a physical Realm Door.

                    Start by crafting a Spatial Core, then a Realm Door. Place the door, sneak and use it to open setup.

                    This guide stays with you when read. Use the contents or arrow buttons to explore. Hover over recipe ingredients for their names.""",
                    "realm_guide", "FIELD GUIDE\nPocket Realms\n\nCraft. Explore. Build.", false),
            new Chapter("Spatial Core", """
                    The Spatial Core is the crafting component at the heart of Pocket Realms equipment.

                    Use it to craft your first Realm Door, a Miniature Projector, transfer interfaces, or a Realm Core Extender.

                    It is different from the Realm Core block that appears inside a completed realm.""",
                    "spatial_core", "Make a Spatial Core first, then turn the page for the Realm Door.", true),
            new Chapter("Realm Door", """
                    Place a Realm Door on solid ground with clear space on both sides. Sneak and use the door to open its setup screen.

                    After generation finishes, open the door and walk through the portal. Use the internal return door to come back.

                    Keep the exit clear: a blocked emergence point can prevent travel.""",
                    "realm_door", "Sneak + use: setup\nUse: open or close\nWalk through: travel", true),
            new Chapter("Basic creation", """
                    Basic mode lets you choose the realm size and world type, then roll a random configuration. Review it and create your realm.

                    Overworld, Nether, End and Cave worlds use their respective generation rules. Aether requires compatible Aether support to be installed. Basic follows the source world's server rule policy.

                    Saved blueprints keeps up to 16 named configurations per player in this world. Apply changes first, then save or load. Blueprints reuse settings, not terrain seeds; each creation is new. Delete requires confirmation. Advanced has the same library on its overview.""",
                    "realm_door", "World type controls the biome and resource families. The End does not gain Overworld ores.", false),
            new Chapter("Advanced creation", """
                    Advanced mode exposes biome, terrain, feature, structure and environment settings. Save your changes and validate before creation.

                    Keep-inventory controls vanilla inventory and XP unless a configured death mod takes precedence. Gravestone does so by default; its world gamerule still applies.

                    Random ticks off stops natural block/fluid random ticks. On uses the source rate, or 3 if zero. Leaf decay and fire spread have separate native controls; lava ignition follows fire spread. Mod-specific systems need compatibility testing. Not every other gameplay switch is fully enforced.""",
                    "spatial_core", "World type filters compatible choices. Native-profile features are fixed, not separate toggles. Only supported native presets are offered. Structures are eligible, not guaranteed. Changing world type clears biome and structure choices.", false),
            new Chapter("Lost entrance?", """
                    If your door breaks, pick up and place its bound item to restore that entrance.

                    If the item is lost, place a new unbound door outside the realm. Sneak and use it, choose Reconnect, select your existing realm, and confirm.

                    The realm owner, realm administrator or server operator can do this. Public entry permission alone is insufficient.""",
                    "realm_door", "A missing primary is replaced and the return route is restored. A working primary is kept. Reconnection preserves your realm.", false),
            new Chapter("The Realm Core", """
                    A completed realm creates its Realm Core near the arrival platform. The core is not crafted.

                    Use a compatible wrench to hide or reveal it. Sneak and use a wrench to pack it into a bound item, then place it within the realm's allowed cell.

                    Packing temporarily disables boundaries. Keep the bound core safe and replace it promptly.""",
                    "realm_core", "GENERATED WITH YOUR REALM\n\nThe portable core preserves its realm identity. A fresh unbound core cannot replace it.", false),
            new Chapter("More entrances", """
                    Inside the realm, use a fresh Realm Door item on the Realm Core to attune an additional entrance. Place that bound door outside the realm.

                    Additional entrances start private. Management permissions determine who can attune them.

                    If your primary entrance is still working, Reconnect on a new exterior door also creates a private additional entrance.""",
                    "realm_door", "Separate doors keep separate identities. Recovering an original dropped door does not invalidate its replacement.", false),
            new Chapter("Realm Core Extender", """
                    Use an extender on the active Realm Core to increase the permitted width and depth by 64 blocks total: 32 on each side.

                    Expansion is limited by the allocated cell and server maximum size. The extender is consumed only on success in survival.

                    Expansion changes the build boundary; it does not run terrain generation in the newly available area.""",
                    "realm_core_extender", "Use on your Realm Core. Room within the cell and the correct management permission are required.", true),
            new Chapter("Miniature Projector", """
                    Place a projector outside the realm. Use a bound Realm Door item on it to preview the display area, then use the same binding again to confirm.

                    Leave the preview area clear. Use the configured projector with an empty hand to adjust its view.

                    The miniature is a display of the realm; your real builds remain inside.""",
                    "miniature_projector", "Bind with a realm's door item. Preview first, confirm second.", true),
            new Chapter("Item interfaces", """
                    Craft a pair, then hold both unbound interfaces together and use them on the Realm Core.

                    Place one inside and the other outside that realm. Attach compatible inventories or item pipes to move items through the link.

                    Sneak and use an interface with an empty hand to cycle its transfer mode. Use with an empty hand to check its status.""",
                    "realm_item_interface", "Crafting yields two endpoints. Attune the pair before separating it.", true),
            new Chapter("Fluid interfaces", """
                    Fluid interfaces link compatible tanks and fluid pipes across the realm boundary.

                    Hold the unbound pair and use it on the Realm Core, then place one endpoint on each side.

                    Sneak and use with an empty hand to cycle modes. Both endpoints must be available for the link to work.""",
                    "realm_fluid_interface", "Crafting yields two endpoints. Use fluid-compatible equipment on each end.", true),
            new Chapter("A replacement guide", """
                    Every player receives this guide on their first join after it becomes available in a world.

                    It is given once, not again after each death or login. If your inventory is full, make room and delivery will retry.

                    You can always craft another copy using a book and an amethyst shard. Their positions in the crafting grid do not matter.""",
                    "realm_guide", "A simple recipe makes extra copies easy to share.", true));
    /**
     * Private so that no instances can be made outside this class; all content is reached through
     * the static list.
     */
    private RealmGuideContents() {}
}
