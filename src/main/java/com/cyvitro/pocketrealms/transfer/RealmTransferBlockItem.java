/*
 * Block item for the transfer blocks that keeps a binding in the stack's custom data under one
 * fixed key. readBinding and writeBinding move the binding in and out of that key. The tooltip
 * shows whether the stack is bound, and in advanced mode also shows the link id. writeBinding
 * refuses any stack that is not a transfer item of the binding's kind.
 */
package com.cyvitro.pocketrealms.transfer;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;

public final class RealmTransferBlockItem extends BlockItem {
    private static final String BINDING_TAG = "PocketRealmsTransferBinding";
    /**
     * Checked by writeBinding against the binding's kind, so a stack only carries bindings for its
     * own transfer type.
     */
    private final TransferKind kind;

    public RealmTransferBlockItem(Block block, Properties properties, TransferKind kind) {
        super(block, properties);
        this.kind = kind;
    }

    public TransferKind kind() {
        return kind;
    }

    /**
     * Reads from a copy of the custom data tag. The result is empty when the stack has no custom
     * data, lacks the key, or the stored binding fails to load.
     */
    public static Optional<RealmTransferBinding> readBinding(ItemStack stack) {
        final CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        final CompoundTag root = data == null ? null : data.copyTag();
        return root != null && root.contains(BINDING_TAG)
                ? RealmTransferBinding.load(root.getCompound(BINDING_TAG))
                : Optional.empty();
    }

    public static void writeBinding(ItemStack stack, RealmTransferBinding binding) {
        // Validation comes before any write, so a rejected call leaves the stack unchanged.
        if (!(stack.getItem() instanceof RealmTransferBlockItem item) || item.kind != binding.kind()) {
            throw new IllegalArgumentException("Transfer item and binding kinds must match");
        }
        // Only the binding key is replaced; any other entries already in the stack's custom data
        // are left in place.
        CustomData.update(DataComponents.CUSTOM_DATA, stack,
                tag -> tag.put(BINDING_TAG, binding.save()));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        final Optional<RealmTransferBinding> binding = readBinding(stack);
        tooltip.add(Component.translatable(binding.isPresent()
                        ? "tooltip.pocketrealms.transfer.bound"
                        : "tooltip.pocketrealms.transfer.unbound")
                .withStyle(binding.isPresent() ? ChatFormatting.AQUA : ChatFormatting.GRAY));
        // The raw link id only appears with advanced tooltips enabled.
        if (flag.isAdvanced() && binding.isPresent()) {
            tooltip.add(Component.literal(binding.orElseThrow().linkId().toString())
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        super.appendHoverText(stack, context, tooltip, flag);
    }
}
