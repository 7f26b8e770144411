/*
 * Shows a book-style screen that lists guide chapters. For a chosen chapter it shows paged,
 * wrapped text and then either a 3x3 crafting recipe or an enlarged item with a note. All layout
 * uses a fixed 420x252 design space. `init` computes a scale and an offset, `control` maps button
 * bounds through them, and `render` applies the same transform and converts the mouse back into
 * design units for hover checks. The fields `chapter`, `variant` and `textPage` drive `rebuild`,
 * which replaces every button, so each state change calls `rebuild` again.
 */
package com.cyvitro.pocketrealms.client.guide;

import com.cyvitro.pocketrealms.guide.RealmGuideContents;

import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraftforge.registries.ForgeRegistries;

public final class RealmGuideScreen extends Screen {
    /**
     * Design-space width and height; every other coordinate in this class is relative to them.
     */
    private static final int W = 420, H = 252;
    private static final int INK = 0xFF342C40, MUTED = 0xFF6B6172;

    /**
     * A value of -1 means the contents page. Otherwise it indexes RealmGuideContents.CHAPTERS.
     */
    private int chapter = -1;
    private int variant;
    private int textPage;
    private int left;
    private int top;
    private float scale;
    /**
     * Cleared at the start of each frame, set by `slot`, and drawn as a tooltip after the widgets.
     */
    private ItemStack hovered = ItemStack.EMPTY;
    private List<Recipe<?>> recipes = List.of();

    public RealmGuideScreen() { super(Component.translatable("item.pocketrealms.realm_guide")); }
    public static void open() { Minecraft.getInstance().setScreen(new RealmGuideScreen()); }

    @Override
    protected void init() {
        // The book only ever shrinks, never enlarges, and keeps a 6-pixel margin on each side. For
        // a 300x400 window, min(288/420, 388/252) = 0.686, and left = (300 − 288)/2 = 6.
        scale = Math.min(1.0F, Math.min((this.width - 12) / (float) W, (this.height - 12) / (float) H));
        left = (int) ((this.width - W * scale) / 2.0F);
        top = (int) ((this.height - H * scale) / 2.0F);
        // `init` runs again when the window is resized, so the buttons are rebuilt at the new
        // scale.
        rebuild();
    }

    private void rebuild() {
        this.clearWidgets();
        if (chapter < 0) {
            for (int i = 0; i < RealmGuideContents.CHAPTERS.size(); i++) {
                int target = i;
                // The contents are laid out in columns of seven. Index 7 goes to column 1, row 0,
                // at design position 232, 57.
                int column = i / 7;
                int row = i % 7;
                control(
                        (i + 1) + ". " + RealmGuideContents.CHAPTERS.get(i).title(),
                        24 + column * 208, 57 + row * 21, 164, () -> select(target));
            }
        } else {
            // At the first chapter, Previous is disabled; at the last chapter, Next is disabled.
            control("< Previous", 24, 221, 87, () -> select(chapter - 1)).active = chapter > 0;
            control("Contents", 117, 221, 79, () -> select(-1));
            control("Next >", 232, 221, 82, () -> select(chapter + 1)).active =
                    chapter + 1 < RealmGuideContents.CHAPTERS.size();
            control("Close", 320, 221, 76, this::onClose);
            // This must run before the recipe button below, so that `recipes.size()` reflects the
            // chapter just selected.
            refreshRecipes();

            // Chapter text is shown 13 lines per page.
            int textPages = Math.max(1, (this.font.split(Component.literal(
                    RealmGuideContents.CHAPTERS.get(chapter).text()), 173).size() + 12) / 13);
            // The page count rounds up: 27 wrapped lines give (27 + 12)/13 = 3 pages. The wrap
            // width of 173 matches the one in `render`, so the count agrees with what is drawn.
            // The floorMod keeps `textPage` within range.
            textPage = Math.floorMod(textPage, textPages);
            if (textPages > 1) {
                control("Read more (" + (textPage + 1) + "/" + textPages + ")", 24, 200, 172, () -> {
                    // Wraps from the last page back to the first.
                    textPage = (textPage + 1) % textPages;
                    rebuild();
                });
            }

            if (recipes.size() > 1) {
                // Cycles through the matching recipes and wraps back to the first.
                control("Recipe " + (variant + 1) + " / " + recipes.size(), 243, 181, 137, () -> {
                    variant = (variant + 1) % recipes.size();
                    rebuild();
                });
            }
        }
    }

    /**
     * Takes x, y and width in design units and scales them into screen pixels. The height is 18
     * scaled, but never below 12. The button is returned so callers can set `active`.
     */
    private Button control(String label, int x, int y, int w, Runnable action) {
        return this.addRenderableWidget(Button.builder(Component.literal(label), ignored -> action.run())
                .bounds(left + Math.round(x * scale), top + Math.round(y * scale), Math.round(w * scale),
                        Math.max(12, Math.round(18 * scale))).build());
    }

    private void select(int value) {
        // Clamps to the range from -1 to the last chapter. Resets the recipe variant and text
        // page, because both are per chapter.
        chapter = Math.max(-1, Math.min(value, RealmGuideContents.CHAPTERS.size() - 1));
        variant = 0;
        textPage = 0;
        rebuild();
    }

    private void refreshRecipes() {
        RealmGuideContents.Chapter entry = RealmGuideContents.CHAPTERS.get(chapter);
        // Reference chapters, or a call with no level loaded, leave the recipe list empty.
        if (!entry.recipe() || minecraft.level == null) {
            recipes = List.of();
            return;
        }
        Item item = stack(entry.item()).getItem();
        // Keeps crafting recipes that are not special and whose result is the chapter's item.
        // Sorting by id keeps each variant number stable across rebuilds.
        recipes = minecraft.level.getRecipeManager().getRecipes().stream()
                .filter(holder -> holder.value().getType() == RecipeType.CRAFTING && !holder.value().isSpecial())
                .filter(holder -> holder.value().getResultItem(minecraft.level.registryAccess()).is(item))
                .sorted(Comparator.comparing(holder -> holder.id().toString()))
                .<Recipe<?>>map(RecipeHolder::value)
                .toList();
        // Keeps `variant` within range if the number of matching recipes changed.
        variant = recipes.isEmpty() ? 0 : Math.floorMod(variant, recipes.size());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Dims the whole window in unscaled screen pixels before the book's transform is applied.
        g.fill(0, 0, width, height, 0xAD080B16);
        hovered = ItemStack.EMPTY;
        // Mouse position in design units. With a scale of 0.5 and left at 10, a mouse x of 110
        // maps to 200.
        float mx = (mouseX - left) / scale, my = (mouseY - top) / scale;
        g.pose().pushPose();
        g.pose().translate(left, top, 0.0F);
        g.pose().scale(scale, scale, 1.0F);

        g.fill(1, 5, W - 1, H, 0xFF10131D);
        g.fill(0, 0, W, H - 5, 0xFF30253F);
        g.fill(5, 4, W - 5, H - 9, 0xFF8B789A);
        g.fill(9, 7, W - 9, H - 11, 0xFFB8AEAC);
        g.fill(11, 7, 207, H - 15, 0xFFF0E7D4);
        g.fill(213, 7, W - 11, H - 15, 0xFFF7EEDD);
        // Shades six one-pixel columns on each side of the spine. The left side darkens by 10 per
        // step (212,201,190 down to 162,151,140). The right side lightens by 12 per step on red
        // and green, and by 10 on blue.
        for (int i = 0; i < 6; i++) {
            g.fill(202 + i, 8, 203 + i, H - 16, 0xFF000000 | (212 - i * 10) << 16
                    | (201 - i * 10) << 8 | (190 - i * 10));
            g.fill(212 + i, 8, 213 + i, H - 16, 0xFF000000 | (157 + i * 12) << 16
                    | (146 + i * 12) << 8 | (146 + i * 10));
        }
        g.fill(384, 0, 394, 29, 0xFF69528E);
        g.fill(387, 0, 389, 26, 0xFFA4D8DB);

        if (chapter < 0) {
            g.drawString(this.font, "POCKET REALMS", 24, 21, INK, false);
            g.drawString(this.font, "Field guide & crafting recipes", 24, 37, MUTED, false);
            g.drawString(this.font, "CONTENTS", 232, 21, INK, false);
            g.drawString(this.font, "Select a chapter to begin", 232, 37, MUTED, false);
            g.drawString(this.font, "Use Escape to close", 24, 219, MUTED, false);
        } else {
            RealmGuideContents.Chapter entry = RealmGuideContents.CHAPTERS.get(chapter);
            g.drawString(this.font, "POCKET REALMS / FIELD NOTES", 24, 21, MUTED, false);
            paragraph(g, entry.title(), 24, 40, 173, INK, 12);
            List<FormattedCharSequence> text = this.font.split(
                    Component.literal(entry.text()), 173);
            // Draws only the current page's slice of lines. `i % 13` gives the row within that
            // page.
            for (int i = textPage * 13; i < Math.min(text.size(), (textPage + 1) * 13); i++) {
                g.drawString(this.font, text.get(i), 24, 65 + (i % 13) * 10, INK, false);
            }

            g.drawString(this.font, entry.recipe() ? "CRAFTING TABLE" : "REFERENCE", 232, 21, MUTED, false);
            if (entry.recipe()) {
                drawRecipe(g, mx, my);
            } else {
                g.pose().pushPose();
                g.pose().translate(287.0F, 49.0F, 0.0F);
                // A 16-pixel item drawn at 3x covers 48 pixels from 287, 49.
                g.pose().scale(3.0F, 3.0F, 1.0F);
                g.renderItem(stack(entry.item()), 0, 0);
                g.pose().popPose();
                paragraph(g, entry.note(), 239, 115, 151, INK, 12);
            }
            g.drawCenteredString(this.font,
                    Component.literal((chapter + 1) + " / " + RealmGuideContents.CHAPTERS.size()),
                    311, 205, MUTED);
        }
        // The pose is popped before `super.render`, because `control` already placed the widgets
        // in screen pixels.
        g.pose().popPose();

        super.render(g, mouseX, mouseY, partialTick);
        // Drawn after the widgets so the tooltip sits on top.
        if (!hovered.isEmpty()) {
            g.renderTooltip(this.font, hovered, mouseX, mouseY);
        }
    }

    private void drawRecipe(GuiGraphics g, float mx, float my) {
        RealmGuideContents.Chapter entry = RealmGuideContents.CHAPTERS.get(chapter);
        if (recipes.isEmpty()) {
            paragraph(g, "No crafting recipe is loaded for this item. Your server or datapack may have removed it.",
                    239, 62, 151, INK, 12);
            return;
        }
        Recipe<?> recipe = recipes.get(variant);
        // A shapeless recipe is laid out three wide, with its row count rounded up: 4 ingredients
        // give 2 rows.
        int recipeWidth = recipe instanceof ShapedRecipe shaped ? shaped.getWidth() : 3;
        int recipeHeight = recipe instanceof ShapedRecipe shaped
                ? shaped.getHeight() : (recipe.getIngredients().size() + 2) / 3;
        if (recipeWidth > 3 || recipeHeight > 3) {
            paragraph(g, "This recipe requires a larger crafting grid than a standard table.",
                    239, 62, 151, INK, 12);
            return;
        }

        NonNullList<Ingredient> ingredients = recipe.getIngredients();
        // Ingredients with several alternatives cycle every 30 game ticks.
        int tick = (int) (minecraft.level.getGameTime() / 30L);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                ItemStack ingredient = ItemStack.EMPTY;
                // The index uses the recipe's own width. In a 2-wide shaped recipe, row 1 column 0
                // reads ingredient 2.
                int index = row * recipeWidth + col;
                if (row < recipeHeight && col < recipeWidth && index < ingredients.size()) {
                    ItemStack[] alternatives = ingredients.get(index).getItems();
                    if (alternatives.length > 0) {
                        // With the tick at 7 and 3 alternatives, alternative 1 is shown.
                        ingredient = alternatives[Math.floorMod(tick, alternatives.length)];
                    }
                }
                slot(g, ingredient, 236 + col * 22, 59 + row * 22, mx, my);
            }
        }
        // A shaft, then six columns that narrow by two pixels each step to form the arrowhead.
        g.fill(306, 89, 324, 92, 0xFF776484);
        for (int i = 0; i < 6; i++) {
            g.fill(320 + i, 84 + i, 321 + i, 97 - i, 0xFF776484);
        }
        // The result slot is drawn larger than the grid slots and also sets the tooltip on hover.
        slot(g, recipe.getResultItem(minecraft.level.registryAccess()), 337, 81, mx, my);
        paragraph(g, recipe instanceof ShapelessRecipe ? "Shapeless / any position" : "Shaped / match the grid",
                236, 132, 163, MUTED, 10);
        paragraph(g, entry.note(), 236, 148, 163, INK, 10);
    }

    /**
     * Draws a 20x20 framed slot. Empty stacks get only the frame and never set `hovered`.
     */
    private void slot(GuiGraphics g, ItemStack stack, int x, int y, float mx, float my) {
        g.fill(x, y, x + 20, y + 20, 0xFF8B8192);
        g.fill(x + 1, y + 1, x + 20, y + 20, 0xFFFFFAED);
        g.fill(x + 1, y + 1, x + 19, y + 19, 0xFFD7CDCA);
        if (stack.isEmpty()) {
            return;
        }
        g.renderItem(stack, x + 2, y + 2);
        g.renderItemDecorations(this.font, stack, x + 2, y + 2);
        // The hit test is in design units, matching `mx` and `my` from `render`.
        if (mx >= x && mx < x + 20 && my >= y && my < y + 20) {
            hovered = stack;
        }
    }

    /**
     * Wraps the text to `width` and moves down by `spacing` for each line, with no limit on the
     * number of lines.
     */
    private void paragraph(GuiGraphics g, String text, int x, int y, int width, int color, int spacing) {
        for (FormattedCharSequence line : this.font.split(Component.literal(text), width)) {
            g.drawString(this.font, line, x, y, color, false);
            y += spacing;
        }
    }

    private static ItemStack stack(String id) {
        // Ids are resolved in the pocketrealms namespace. An unknown id yields an empty stack.
        Item item = ForgeRegistries.ITEMS.getValue(ResourceLocation.fromNamespaceAndPath("pocketrealms", id));
        return item == null ? ItemStack.EMPTY : new ItemStack(item);
    }

    // Right and left arrow keys page through the chapters.
    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        // From the contents page (-1), the right arrow opens chapter 0. From chapter 0, the left
        // arrow returns to the contents page through the clamp in `select`.
        if (key == 262 && chapter + 1 < RealmGuideContents.CHAPTERS.size()) {
            select(chapter + 1);
            return true;
        }
        if (key == 263 && chapter >= 0) {
            select(chapter - 1);
            return true;
        }
        return super.keyPressed(key, scanCode, modifiers);
    }

    /**
     * Returning false keeps the game running while the guide is open, so the game time that cycles
     * ingredient alternatives keeps advancing.
     */
    @Override
    public boolean isPauseScreen() { return false; }
}
