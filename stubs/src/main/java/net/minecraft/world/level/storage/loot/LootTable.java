// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ClasspathResources;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.jetbrains.annotations.Nullable;

/**
 * A loot table from {@code data/<ns>/loot_table/<path>.json} on the classpath. The reader knows
 * what the mod's tables use: pools with a plain number of rolls, entries of type item, the
 * conditions block_state_property (plain values) and survives_explosion, and the function
 * copy_custom_data from the block entity with replace operations on top-level keys. Anything else
 * in a table is refused with an exception, so nothing is silently dropped.
 */
public class LootTable {
    public static final LootTable EMPTY = new LootTable(new JsonArray());
    private static final Map<ResourceKey<LootTable>, LootTable> LOADED = new ConcurrentHashMap<>();

    private final JsonArray pools;

    private LootTable(JsonArray pools) {
        this.pools = pools;
    }

    /** The table of the key, read once from the classpath; EMPTY when no such file exists. */
    public static LootTable get(ResourceKey<LootTable> key) {
        // Tables come only from the classpath and stay cached for the life of the process, so data
        // packs and reloads never change them, unlike Minecraft, which reads them from the
        // server's reloadable data.
        return LOADED.computeIfAbsent(key, LootTable::read);
    }

    private static LootTable read(ResourceKey<LootTable> key) {
        ResourceLocation id = key.location();
        String path = "data/" + id.getNamespace() + "/loot_table/" + id.getPath() + ".json";
        JsonObject table = ClasspathResources.json(path);
        if (table == null) {
            return EMPTY;
        }
        return new LootTable(table.has("pools") ? table.getAsJsonArray("pools") : new JsonArray());
    }

    /**
     * The stacks the table gives for a block broken in the state, with the block entity it held:
     * for each pool whose conditions hold, each roll picks one of the entries whose conditions
     * hold (by weight), and the entry's functions shape its stack.
     */
    public List<ItemStack> getBlockDrops(BlockState state, @Nullable BlockEntity blockEntity,
            HolderLookup.Provider registries) {
        List<ItemStack> drops = new ArrayList<>();
        // Only each pool's conditions, rolls and entries are read; functions on a pool or on the
        // whole table are ignored here, while Minecraft applies them to every stack.
        for (JsonElement poolElement : pools) {
            JsonObject pool = poolElement.getAsJsonObject();
            if (!conditionsHold(pool, state)) {
                continue;
            }
            int rolls = number(pool, "rolls", 1);
            for (int roll = 0; roll < rolls; roll++) {
                JsonObject entry = pick(pool.getAsJsonArray("entries"), state);
                if (entry != null) {
                    ItemStack stack = item(entry);
                    applyFunctions(entry, stack, state, blockEntity, registries);
                    if (!stack.isEmpty()) {
                        drops.add(stack);
                    }
                }
            }
        }
        return drops;
    }

    @Nullable
    private static JsonObject pick(@Nullable JsonArray entries, BlockState state) {
        List<JsonObject> passing = new ArrayList<>();
        int totalWeight = 0;
        for (JsonElement element : entries == null ? new JsonArray() : entries) {
            JsonObject entry = element.getAsJsonObject();
            String type = entry.get("type").getAsString();
            if (!type.equals("minecraft:item") && !type.equals("item")) {
                throw new UnsupportedOperationException("Loot entry type not stood in: " + type);
            }
            if (conditionsHold(entry, state)) {
                passing.add(entry);
                totalWeight += number(entry, "weight", 1);
            }
        }
        if (passing.size() <= 1) {
            return passing.isEmpty() ? null : passing.get(0);
        }
        // Picks use an unseeded thread random, not the loot context's random as in Minecraft, so
        // drops cannot be replayed from a seed.
        int chosen = ThreadLocalRandom.current().nextInt(totalWeight);
        for (JsonObject entry : passing) {
            chosen -= number(entry, "weight", 1);
            if (chosen < 0) {
                return entry;
            }
        }
        return passing.get(passing.size() - 1);
    }

    private static ItemStack item(JsonObject entry) {
        ResourceLocation id = ResourceLocation.parse(entry.get("name").getAsString());
        Item item = BuiltInRegistries.ITEM.getOptional(id)
                .orElseThrow(() -> new IllegalStateException("Loot table names an unknown item: " + id));
        return item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
    }

    private static boolean conditionsHold(JsonObject holder, BlockState state) {
        if (!holder.has("conditions")) {
            return true;
        }
        for (JsonElement element : holder.getAsJsonArray("conditions")) {
            JsonObject condition = element.getAsJsonObject();
            String type = condition.get("condition").getAsString();
            switch (type) {
                // This always passes in this stub, whereas Minecraft keeps the drop only with
                // chance 1/radius when an explosion broke the block.
                case "minecraft:survives_explosion" -> {
                    // A block broken by a player is not in an explosion.
                }
                case "minecraft:block_state_property" -> {
                    if (!blockStateMatches(condition, state)) {
                        return false;
                    }
                }
                default -> throw new UnsupportedOperationException("Loot condition not stood in: " + type);
            }
        }
        return true;
    }

    private static boolean blockStateMatches(JsonObject condition, BlockState state) {
        ResourceLocation block = ResourceLocation.parse(condition.get("block").getAsString());
        if (!block.equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()))) {
            return false;
        }
        if (!condition.has("properties")) {
            return true;
        }
        for (Map.Entry<String, JsonElement> wanted : condition.getAsJsonObject("properties").entrySet()) {
            if (!wanted.getValue().isJsonPrimitive()) {
                throw new UnsupportedOperationException("Loot block state ranges are not stood in: " + wanted);
            }
            Property<?> property = state.getBlock().getStateDefinition().getProperty(wanted.getKey());
            if (property == null || !valueName(state, property).equals(wanted.getValue().getAsString())) {
                return false;
            }
        }
        return true;
    }

    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }

    private static void applyFunctions(JsonObject entry, ItemStack stack, BlockState state,
            @Nullable BlockEntity blockEntity, HolderLookup.Provider registries) {
        if (!entry.has("functions")) {
            return;
        }
        for (JsonElement element : entry.getAsJsonArray("functions")) {
            JsonObject function = element.getAsJsonObject();
            String type = function.get("function").getAsString();
            if (!type.equals("minecraft:copy_custom_data")) {
                throw new UnsupportedOperationException("Loot function not stood in: " + type);
            }
            if (!conditionsHold(function, state)) {
                continue;
            }
            String source = function.get("source").isJsonPrimitive() ? function.get("source").getAsString() : "";
            if (!source.equals("block_entity")) {
                throw new UnsupportedOperationException("Loot copy_custom_data source not stood in: " + function.get("source"));
            }
            if (blockEntity == null) {
                continue;
            }
            CompoundTag saved = blockEntity.saveWithoutMetadata(registries);
            for (JsonElement opElement : function.getAsJsonArray("ops")) {
                JsonObject op = opElement.getAsJsonObject();
                String from = op.get("source").getAsString();
                String to = op.get("target").getAsString();
                String kind = op.has("op") ? op.get("op").getAsString() : "replace";
                // Only "replace" with plain top-level keys is accepted; Minecraft's
                // copy_custom_data also takes NBT paths and the "merge" and "append" operations.
                if (!kind.equals("replace") || from.matches(".*[.\\[{].*") || to.matches(".*[.\\[{].*")) {
                    throw new UnsupportedOperationException("Loot copy_custom_data op not stood in: " + op);
                }
                Tag value = saved.get(from);
                if (value != null) {
                    CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.put(to, value.copy()));
                }
            }
        }
    }

    private static int number(JsonObject holder, String key, int fallback) {
        if (!holder.has(key)) {
            return fallback;
        }
        JsonElement value = holder.get(key);
        if (!value.isJsonPrimitive()) {
            throw new UnsupportedOperationException("Loot number providers are not stood in: " + value);
        }
        return value.getAsInt();
    }
}
