// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.component.CustomData;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/** A count of one item with its data components. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    /** The components saved with a stack; each holds a tag. */
    private static final List<DataComponentType<CustomData>> SAVED_COMPONENTS =
            List.of(DataComponents.CUSTOM_DATA, DataComponents.BLOCK_ENTITY_DATA);

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean isEmpty() {
        return item == Items.AIR || count <= 0;
    }

    /** An empty hand, or an item that lets a sneaking player use the block anyway. */
    public boolean doesSneakBypassUse(net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos position,
            net.minecraft.world.entity.player.Player player) {
        return isEmpty() || getItem().doesSneakBypassUse(this, level, position, player);
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) {
            this.count = count;
        }
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    /**
     * Reads the item's default and ignores the stack's components, whereas in Minecraft the
     * stack's max stack size component decides.
     */
    public int getMaxStackSize() {
        return item.getDefaultMaxStackSize();
    }

    public boolean is(Item item) {
        return getItem() == item;
    }

    /** Whether the item's registry entry carries the tag; an unregistered item carries none. */
    public boolean is(TagKey<Item> tag) {
        ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(getItem());
        return id != null && net.minecraft.core.registries.BuiltInRegistries.ITEM.getHolderOrThrow(
                net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.ITEM, id)).is(tag);
    }

    @Nullable
    public <T> T get(DataComponentType<? extends T> type) {
        @SuppressWarnings("unchecked")
        T value = (T) components.get(type);
        return value;
    }

    @Nullable
    public <T> T set(DataComponentType<? super T> type, @Nullable T value) {
        @SuppressWarnings("unchecked")
        T previous = (T) (value == null ? components.remove(type) : components.put(type, value));
        return previous;
    }

    @Nullable
    public <T> T remove(DataComponentType<? extends T> type) {
        @SuppressWarnings("unchecked")
        T previous = (T) components.remove(type);
        return previous;
    }

    public ItemStack copy() {
        return copyWithCount(count);
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }

    public static boolean isSameItemSameComponents(ItemStack first, ItemStack second) {
        return first.getItem() == second.getItem() && first.components.equals(second.components);
    }

    /** Writes the item's registry name, the count and the tag components into the tag. */
    public CompoundTag save(HolderLookup.Provider registries, CompoundTag tag) {
        if (isEmpty()) {
            throw new IllegalStateException("Cannot encode empty ItemStack");
        }
        tag.putString("id", ForgeRegistries.ITEMS.getKey(item).toString());
        tag.putInt("count", count);
        CompoundTag saved = new CompoundTag();
        // Only the custom data and block entity data components are written here; Minecraft's
        // ItemStack encodes every component the stack carries.
        for (DataComponentType<CustomData> type : SAVED_COMPONENTS) {
            CustomData data = get(type);
            if (data != null) {
                saved.put(type.name(), data.copyTag());
            }
        }
        if (!saved.isEmpty()) {
            tag.put("components", saved);
        }
        return tag;
    }

    /** An unknown or missing item gives the empty stack. */
    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        if (item == null || item == Items.AIR) {
            return EMPTY;
        }
        ItemStack stack = new ItemStack(item, tag.contains("count") ? tag.getInt("count") : 1);
        CompoundTag saved = tag.getCompound("components");
        // Only these two components are read back; Minecraft restores every component saved under
        // components.
        for (DataComponentType<CustomData> type : SAVED_COMPONENTS) {
            if (saved.contains(type.name())) {
                stack.set(type, CustomData.of(saved.getCompound(type.name())));
            }
        }
        return stack;
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
