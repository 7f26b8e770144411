/*
 * Checks the realm guide: it is given on a player's first join only, it is retried when the
 * inventory was full, and its screen turns pages and paints recipes. Delivery is recorded as a
 * receipt inside the player's `PlayerPersisted` compound, read through `RealmGuideReceipt`. The
 * screen tests read chapter buttons by label and find a recipe grid's items by sampling the
 * rendered frame's pixels and matching each colour against every registered item drawn alone.
 * Every server test starts its own server in a fresh folder and stops it in a `finally`.
 */
package com.cyvitro.pocketrealms.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import com.cyvitro.pocketrealms.TestHost;
import com.cyvitro.pocketrealms.client.guide.RealmGuideScreen;
import com.cyvitro.pocketrealms.registry.ModItems;
import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The guide is given once, and reading it shows its chapters and recipes. */
class RealmGuideTest {
    /**
     * Key codes passed to the open screen's `keyPressed` to turn pages right and left.
     */
    private static final int RIGHT = 262;
    private static final int LEFT = 263;

    /**
     * An instance field, so each test gets a new world folder and nobody has a receipt yet.
     */
    @TempDir
    Path world;

    @Test
    void aFirstJoinGivesTheGuideOnceAndNeverAgain() {
        IntegratedServer server = TestHost.start(world);
        try {
            // The same profile is reused, so each later `placeNewPlayer` is the same player
            // logging in again.
            GameProfile profile = new GameProfile(UUID.randomUUID(), "Reader");
            ServerPlayer player = server.getPlayerList().placeNewPlayer(profile);
            assertEquals(1, guides(player));
            // Emptying the inventory makes any second delivery show up as a count of 1.
            player.getInventory().items.replaceAll(stack -> ItemStack.EMPTY);

            // Removing and placing the same profile again is a logout and login.
            server.getPlayerList().remove(player);
            player = server.getPlayerList().placeNewPlayer(profile);
            TestHost.tick(server, 100);
            assertEquals(0, guides(player), "logging in again");

            player = server.getPlayerList().respawn(player, false);
            TestHost.tick(server, 100);
            assertEquals(0, guides(player), "after a death");

            // The receipt must survive a save and reload of player data; the restarted server
            // replaces the old one.
            server = TestHost.restart(server);
            player = server.getPlayerList().placeNewPlayer(profile);
            TestHost.tick(server, 100);
            assertEquals(0, guides(player), "after a restart");
        } finally {
            // This stops whichever server is current, because `restart` reassigned `server`.
            server.stopServer();
        }
    }

    @Test
    void aFullInventoryDelaysTheGuideUntilARetryFindsRoom() {
        IntegratedServer server = TestHost.start(world);
        try {
            GameProfile profile = new GameProfile(UUID.randomUUID(), "Packrat");
            ServerPlayer player = server.getPlayerList().placeNewPlayer(profile);
            // A player from before the guide existed: no receipt, and every slot taken.
            player.getPersistentData().remove("PlayerPersisted");
            player.getInventory().items.replaceAll(stack -> new ItemStack(Items.IRON_INGOT));
            // Logging out here makes the next placement a login with a full inventory.
            server.getPlayerList().remove(player);

            player = server.getPlayerList().placeNewPlayer(profile);
            TestHost.tick(server, 100);
            assertEquals(0, guides(player));
            // Nothing was given, so no receipt is written and a later try is still allowed.
            assertFalse(RealmGuideReceipt.received(player.getPersistentData().getCompound("PlayerPersisted")));

            // Freeing any one slot, here slot 7, lets the next retry within 100 ticks succeed and
            // set the receipt.
            player.getInventory().items.set(7, ItemStack.EMPTY);
            TestHost.tick(server, 100);
            assertEquals(1, guides(player));
            assertTrue(RealmGuideReceipt.received(player.getPersistentData().getCompound("PlayerPersisted")));
        } finally {
            server.stopServer();
        }
    }

    @Test
    void readingTheGuideTurnsItsPagesAndShowsTheRecipes() {
        IntegratedServer server = TestHost.start(world);
        try {
            TestHost.join(server, "Reader");
            TestHost.tick(server, 1);
            Minecraft minecraft = Minecraft.getInstance();
            // Uses the item in the selected main-hand slot, which is the guide given on joining.
            minecraft.gameMode.useItem(minecraft.player, InteractionHand.MAIN_HAND);
            assertInstanceOf(RealmGuideScreen.class, minecraft.screen);
            List<String> contents = new ArrayList<>();
            for (int chapter = 0; chapter < RealmGuideContents.CHAPTERS.size(); chapter++) {
                // Contents buttons are numbered from 1, in the order of `CHAPTERS`.
                contents.add((chapter + 1) + ". " + RealmGuideContents.CHAPTERS.get(chapter).title());
            }
            // `labels` lists every button, so the contents page must show only the chapter
            // buttons, in this order.
            assertEquals(contents, labels(minecraft.screen));

            TestHost.click(minecraft, "2. Spatial Core");
            // Previous is active on chapter 2.
            assertTrue(button(minecraft, "< Previous").active);
            assertEquals(List.of(
                    "", "minecraft:amethyst_shard", "",
                    "minecraft:amethyst_shard", "minecraft:ender_pearl", "minecraft:amethyst_shard",
                    "", "minecraft:amethyst_shard", "",
                    "pocketrealms:spatial_core"), recipeGrid(minecraft));

            TestHost.click(minecraft, "Next >");
            List<String> realmDoor = List.of(
                    "minecraft:iron_ingot", "minecraft:iron_ingot", "",
                    "minecraft:iron_ingot", "pocketrealms:spatial_core", "",
                    "minecraft:iron_ingot", "minecraft:iron_ingot", "",
                    "pocketrealms:realm_door");
            assertEquals(realmDoor, recipeGrid(minecraft));
            // The right key changes the recipe drawn on the same page, and the left key brings
            // back the one before.
            minecraft.screen.keyPressed(RIGHT, 0, 0);
            assertNotEquals(realmDoor, recipeGrid(minecraft));
            minecraft.screen.keyPressed(LEFT, 0, 0);
            assertEquals(realmDoor, recipeGrid(minecraft));

            // Two clicks back from chapter 3 reach chapter 1, where Previous is inactive, yet the
            // left key still returns to the contents.
            TestHost.click(minecraft, "< Previous");
            TestHost.click(minecraft, "< Previous");
            assertFalse(button(minecraft, "< Previous").active);
            minecraft.screen.keyPressed(LEFT, 0, 0);
            assertEquals(contents, labels(minecraft.screen));

            TestHost.click(minecraft, "13. A replacement guide");
            // Chapter 13 is the last page, so Next is inactive.
            assertFalse(button(minecraft, "Next >").active);
            assertEquals(List.of(
                    "minecraft:book", "minecraft:amethyst_shard", "",
                    "", "", "",
                    "", "", "",
                    "pocketrealms:realm_guide"), recipeGrid(minecraft));
            TestHost.click(minecraft, "Contents");
            assertEquals(contents, labels(minecraft.screen));
            TestHost.click(minecraft, "11. Item interfaces");
            // Index 9 is the result slot.
            assertEquals("pocketrealms:realm_item_interface", recipeGrid(minecraft).get(9));
        } finally {
            server.stopServer();
        }
    }

    /**
     * The recipes the mod ships, as the client's recipe manager holds them: one crafting recipe for each chapter
     * marked as having one, each interface recipe yielding two, every equipment recipe made from a spatial core, and
     * the guide from a book and an amethyst shard in any position.
     */
    @Test
    void everyRecipeChapterHasItsRecipe() {
        IntegratedServer server = TestHost.start(world);
        try {
            TestHost.join(server, "Reader");
            Minecraft minecraft = Minecraft.getInstance();
            // `toMap` throws on a repeated key, so two recipes with the same result item fail the
            // test.
            Map<String, RecipeHolder<?>> recipes = minecraft.level.getRecipeManager().getRecipes().stream()
                    .collect(Collectors.toMap(holder -> key(holder.value().getResultItem(minecraft.level.registryAccess())),
                            holder -> holder));
            // Each chapter marked as having a recipe gives its item id once. Comparing sorted
            // lists catches both a missing recipe and an extra one.
            List<String> chapters = RealmGuideContents.CHAPTERS.stream().filter(RealmGuideContents.Chapter::recipe)
                    .map(chapter -> "pocketrealms:" + chapter.item()).distinct().toList();
            assertEquals(chapters.stream().sorted().toList(), recipes.keySet().stream().sorted().toList());

            Item core = ModItems.SPATIAL_CORE.get();
            for (String item : List.of("realm_door", "miniature_projector", "realm_core_extender",
                    "realm_item_interface", "realm_fluid_interface")) {
                RecipeHolder<?> holder = recipes.get("pocketrealms:" + item);
                // The item name is the failure message, so a failure names the recipe.
                assertInstanceOf(ShapedRecipe.class, holder.value(), item);
                assertTrue(ingredients(holder).contains(core), item + " is made from a spatial core");
                // The interface recipes yield 2 items each; the others yield 1.
                assertEquals(item.endsWith("_interface") ? 2 : 1,
                        holder.value().getResultItem(minecraft.level.registryAccess()).getCount(), item);
            }
            RecipeHolder<?> guide = recipes.get("pocketrealms:realm_guide");
            assertInstanceOf(ShapelessRecipe.class, guide.value());
            // `ingredients` skips empty ingredients, so the list names only the two filled inputs,
            // book first.
            assertEquals(List.of(Items.BOOK, Items.AMETHYST_SHARD), ingredients(guide));
        } finally {
            server.stopServer();
        }
    }

    @Test
    void theReceiptIsSetOnlyByADeliveryThatGaveTheGuideAndIsNeverCleared() {
        CompoundTag data = new CompoundTag();
        AtomicInteger attempts = new AtomicInteger();
        // The first supplier returns false (1 < 0), so no receipt is written; attempts is 1.
        assertFalse(RealmGuideReceipt.deliver(data, () -> attempts.incrementAndGet() < 0));
        assertFalse(RealmGuideReceipt.received(data), "a refused delivery leaves no receipt");
        // This supplier returns true (2 > 0); attempts is 2 and the receipt is set.
        assertTrue(RealmGuideReceipt.deliver(data, () -> attempts.incrementAndGet() > 0));
        assertTrue(RealmGuideReceipt.received(data));
        // With the receipt present the supplier isn't called, so attempts stays 2 and delivery
        // reports false.
        assertFalse(RealmGuideReceipt.deliver(data, () -> attempts.incrementAndGet() > 0));
        assertEquals(2, attempts.get(), "once received, delivery is not tried again");

        CompoundTag replacement = new CompoundTag();
        // Copying from an empty tag leaves a new tag without a receipt; copying from `data` adds
        // one, and a later empty copy doesn't remove it.
        RealmGuideReceipt.copy(new CompoundTag(), replacement);
        assertFalse(RealmGuideReceipt.received(replacement));
        RealmGuideReceipt.copy(data, replacement);
        assertTrue(RealmGuideReceipt.received(replacement));
        RealmGuideReceipt.copy(new CompoundTag(), replacement);
        assertTrue(RealmGuideReceipt.received(replacement), "copying never clears a receipt");
    }

    private static int guides(ServerPlayer player) {
        // Adds up stack counts across the main inventory, so two guides in one stack count as 2.
        return player.getInventory().items.stream().filter(stack -> stack.is(ModItems.REALM_GUIDE.get()))
                .mapToInt(ItemStack::getCount).sum();
    }

    private static List<String> labels(Screen screen) {
        // Buttons in the screen's child order, which is the order the assertions expect.
        return screen.children().stream().filter(Button.class::isInstance)
                .map(child -> ((Button) child).getMessage().getString()).toList();
    }

    private static Button button(Minecraft minecraft, String label) {
        // The first button whose text equals the label exactly; none found fails the test.
        return minecraft.screen.children().stream()
                .filter(child -> child instanceof Button found && found.getMessage().getString().equals(label))
                .map(Button.class::cast).findFirst().orElseThrow();
    }

    private static List<Item> ingredients(RecipeHolder<?> holder) {
        // Each non-empty ingredient gives the first item it accepts, so empty grid cells of a
        // shaped recipe are left out.
        return holder.value().getIngredients().stream().map(Ingredient::getItems).filter(items -> items.length > 0)
                .map(items -> items[0].getItem()).toList();
    }

    private static String key(ItemStack stack) {
        // The item's registry id as a string, like "minecraft:book".
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    /**
     * What the open guide page shows in its crafting grid, read from the painted frame: the id of the item drawn in
     * each of the nine slots row by row, then in the result slot; "" for an empty slot.
     */
    private static List<String> recipeGrid(Minecraft minecraft) {
        BufferedImage frame = minecraft.renderFrame(-1, -1);
        List<String> grid = new ArrayList<>();
        for (int slot = 0; slot < 10; slot++) {
            // Grid slots are 22 apart from panel point (236, 59): slot 5 gives x = 236 + 2·22 =
            // 280 and y = 59 + 1·22 = 81. Slot 9 is the result at (337, 81).
            int x = slot < 9 ? 236 + slot % 3 * 22 : 337;
            int y = slot < 9 ? 59 + slot / 3 * 22 : 81;
            // The colour is sampled 10 units right of and below each slot's corner.
            int color = panelPixel(minecraft.screen, frame, x + 10, y + 10);
            // This colour counts as an empty slot. Any other colour is matched to the first
            // registered item whose lone icon has that centre pixel, and the raw hex is kept when
            // none match.
            grid.add(color == 0xFFD7CDCA ? "" : BuiltInRegistries.ITEM.keySet().stream()
                    .filter(id -> itemColor(BuiltInRegistries.ITEM.getOptional(id).orElseThrow()) == color)
                    .map(ResourceLocation::toString).findFirst().orElse(Integer.toHexString(color)));
        }
        return grid;
    }

    /** The frame's pixel at a point of the guide's 420 by 252 panel, laid out as the guide lays it out. */
    private static int panelPixel(Screen screen, BufferedImage frame, int x, int y) {
        // The panel shrinks to fit within the screen less 12 on each axis, never growing past 1. A
        // 222-wide screen gives (222 − 12) / 420 = 0.5.
        float scale = Math.min(1.0F, Math.min((screen.width - 12) / 420.0F, (screen.height - 12) / 252.0F));
        // The panel is centred, and its corner is truncated to a whole GUI unit.
        int left = (int) ((screen.width - 420 * scale) / 2.0F);
        int top = (int) ((screen.height - 252 * scale) / 2.0F);
        // Frame pixels per GUI unit; the same factor is used for both axes.
        float pixels = frame.getWidth() / (float) screen.width;
        return frame.getRGB((int) ((left + x * scale) * pixels), (int) ((top + y * scale) * pixels));
    }

    private static int itemColor(Item item) {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        // Draws the item alone at the corner of a 16 by 16 image; `flush` must come before
        // reading, and its centre pixel at (8, 8) is the colour `recipeGrid` matches.
        GuiGraphics graphics = new GuiGraphics(image, 1.0F);
        graphics.renderItem(new ItemStack(item), 0, 0);
        graphics.flush();
        return image.getRGB(8, 8);
    }
}
