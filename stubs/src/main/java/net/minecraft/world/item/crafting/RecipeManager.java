// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ClasspathResources;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

/**
 * The loaded recipes: every data/namespace/recipe/path.json on the classpath of the types
 * minecraft:crafting_shaped (pattern, key, result) and minecraft:crafting_shapeless (ingredients,
 * result), with ingredients named by item id. Crafting itself is not stood in.
 */
public class RecipeManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final List<RecipeHolder<?>> recipes = new ArrayList<>();

    public Collection<RecipeHolder<?>> getRecipes() {
        return Collections.unmodifiableList(recipes);
    }

    /**
     * Stand-in: reads the recipes of the classpath anew, as a start or a reload does. A recipe that
     * cannot be read is logged and left out; recipes of other types are skipped.
     */
    public void loadFromClasspath() {
        recipes.clear();
        for (String resource : ClasspathResources.list("data")) {
            String[] parts = resource.split("/", 4);
            // Minecraft gathers recipes from data packs through resource reloads; this stub reads
            // only classpath files whose third path part is recipe.
            if (parts.length < 4 || !parts[2].equals("recipe") || !resource.endsWith(".json")) {
                continue;
            }
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(parts[1],
                    parts[3].substring(0, parts[3].length() - ".json".length()));
            try {
                Recipe<?> recipe = parse(ClasspathResources.json(resource));
                if (recipe != null) {
                    recipes.add(new RecipeHolder<>(id, recipe));
                }
            } catch (RuntimeException exception) {
                LOGGER.error("Parsing error loading recipe {}: {}", id, exception.getMessage());
            }
        }
        LOGGER.info("Loaded {} recipes", recipes.size());
    }

    private static Recipe<?> parse(JsonObject json) {
        String type = json.get("type").getAsString();
        ItemStack result = result(json.getAsJsonObject("result"));
        if (type.equals("minecraft:crafting_shaped")) {
            JsonArray pattern = json.getAsJsonArray("pattern");
            JsonObject key = json.getAsJsonObject("key");
            int height = pattern.size();
            int width = pattern.get(0).getAsString().length();
            // The pattern is kept at its full size. Unlike Minecraft, the stub does not trim empty
            // rows and columns, does not cap the pattern at three by three, and does not reject
            // key symbols the pattern never uses.
            NonNullList<Ingredient> ingredients = NonNullList.withSize(width * height, Ingredient.EMPTY);
            for (int row = 0; row < height; row++) {
                String line = pattern.get(row).getAsString();
                if (line.length() != width) {
                    throw new IllegalStateException("Pattern rows must be the same width");
                }
                for (int column = 0; column < width; column++) {
                    String symbol = String.valueOf(line.charAt(column));
                    if (symbol.equals(" ")) {
                        continue;
                    }
                    if (!key.has(symbol)) {
                        throw new IllegalStateException("Pattern references symbol '" + symbol + "' but it's not defined in the key");
                    }
                    ingredients.set(row * width + column, ingredient(key.get(symbol)));
                }
            }
            return new ShapedRecipe(width, height, ingredients, result);
        }
        if (type.equals("minecraft:crafting_shapeless")) {
            JsonArray array = json.getAsJsonArray("ingredients");
            NonNullList<Ingredient> ingredients = NonNullList.withSize(array.size(), Ingredient.EMPTY);
            for (int index = 0; index < array.size(); index++) {
                ingredients.set(index, ingredient(array.get(index)));
            }
            return new ShapelessRecipe(ingredients, result);
        }
        return null;
    }

    /** An ingredient: {"item": id}, or a list of them (any one of the items). */
    private static Ingredient ingredient(JsonElement json) {
        List<ItemStack> stacks = new ArrayList<>();
        for (JsonElement element : json.isJsonArray() ? json.getAsJsonArray() : List.of(json)) {
            JsonObject object = element.getAsJsonObject();
            // Tag ingredients and other ingredient kinds, which Minecraft accepts, make the recipe
            // fail to load here.
            if (!object.has("item")) {
                throw new IllegalStateException("Only item ingredients are read: " + object);
            }
            stacks.add(new ItemStack(item(object.get("item").getAsString())));
        }
        return Ingredient.of(stacks.toArray(ItemStack[]::new));
    }

    private static ItemStack result(JsonObject json) {
        return new ItemStack(item(json.get("id").getAsString()), json.has("count") ? json.get("count").getAsInt() : 1);
    }

    private static Item item(String name) {
        ResourceLocation id = ResourceLocation.tryParse(name);
        return (id == null ? java.util.Optional.<Item>empty() : BuiltInRegistries.ITEM.getOptional(id))
                .orElseThrow(() -> new IllegalStateException("Unknown item '" + name + "'"));
    }

}
