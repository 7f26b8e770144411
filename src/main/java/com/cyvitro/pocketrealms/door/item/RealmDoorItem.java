/*
 * Carries a door binding on an item stack so that a packed door keeps its identity when placed
 * again. writeBinding stores the tag that binding.save() produces as block entity data for the
 * realm door type. readBinding loads it back, falling back to custom data, and is what placement
 * and the tooltip use.
 */
package com.cyvitro.pocketrealms.door.item;

import com.cyvitro.pocketrealms.door.binding.RealmDoorBinding;
import com.cyvitro.pocketrealms.registry.ModBlockEntities;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DoubleHighBlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;

public final class RealmDoorItem extends DoubleHighBlockItem {
    public RealmDoorItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    public static Optional<RealmDoorBinding> readBinding(ItemStack stack) {
        // Block entity data is preferred, and custom data is read only when it is absent.
        CustomData data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        if (data == null) {
            data = stack.get(DataComponents.CUSTOM_DATA);
        }
        // copyTag works on a copy, so loading never changes the stack's component.
        CompoundTag blockEntityTag = data == null ? null : data.copyTag();
        return blockEntityTag == null
            ? Optional.empty()
            : RealmDoorBinding.load(blockEntityTag);
    }

    public static void writeBinding(ItemStack stack, RealmDoorBinding binding) {
        BlockItem.setBlockEntityData(stack, ModBlockEntities.REALM_DOOR.get(), binding.save());
    }

    @Override
    public void appendHoverText(
        ItemStack stack,
        Item.TooltipContext context,
        List<Component> tooltip,
        TooltipFlag flag
    ) {
        // Stacks without a readable binding add no extra line.
        readBinding(stack).ifPresent(binding -> {
            tooltip.add(Component.translatable(binding.isBound()
                    ? "tooltip.pocketrealms.realm_door.bound"
                    : "tooltip.pocketrealms.realm_door.unbound")
                .withStyle(ChatFormatting.AQUA));
            // Advanced tooltips also show the door id.
            if (flag.isAdvanced()) {
                tooltip.add(
                    Component.literal(binding.doorId().toString()).withStyle(ChatFormatting.DARK_GRAY)
                );
            }
        });
        super.appendHoverText(stack, context, tooltip, flag);
    }
}
