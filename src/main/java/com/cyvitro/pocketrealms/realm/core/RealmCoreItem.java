/*
 * Block item for the realm core, able to carry a realm id and owner id in its CUSTOM_DATA
 * component. createBound writes both ids to a fresh stack. On the server, place reads them back,
 * asks RealmCoreService.canPlace, places the block, and initializes the new block entity.
 * RealmCoreService.placed then gets a final say, and a failure there removes the block again.
 * Failures are shown as an action-bar message whose key is built from the enum name of the result.
 */
package com.cyvitro.pocketrealms.realm.core;

import com.cyvitro.pocketrealms.registry.ModItems;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;

public final class RealmCoreItem extends BlockItem {
    private static final String REALM_ID = "RealmId";
    private static final String OWNER_ID = "OwnerId";

    public RealmCoreItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    /**
     * Both ids are required later by place. A stack missing either one can never be placed on the
     * server.
     */
    public static ItemStack createBound(UUID realmId, UUID ownerId) {
        ItemStack stack = new ItemStack(ModItems.REALM_CORE.get());
        CompoundTag tag = new CompoundTag();
        tag.putUUID(REALM_ID, realmId);
        tag.putUUID(OWNER_ID, ownerId);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    private static CompoundTag customTag(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // copyTag returns a copy, so reading from it here never changes the stack.
        return data == null ? new CompoundTag() : data.copyTag();
    }

    public static Optional<UUID> realmId(ItemStack stack) {
        CompoundTag tag = customTag(stack);
        return tag.hasUUID(REALM_ID) ? Optional.of(tag.getUUID(REALM_ID)) : Optional.empty();
    }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        // On the client there is no server player to check, so placement is only predicted, and
        // only for a bound stack. The server decides the real outcome.
        if (!(context.getPlayer() instanceof ServerPlayer player)) {
            return realmId(context.getItemInHand()).isPresent() ? super.place(context) : InteractionResult.FAIL;
        }
        CompoundTag tag = customTag(context.getItemInHand());
        UUID realmId = tag.hasUUID(REALM_ID) ? tag.getUUID(REALM_ID) : null;
        UUID ownerId = tag.hasUUID(OWNER_ID) ? tag.getUUID(OWNER_ID) : null;
        if (realmId == null || ownerId == null) {
            return InteractionResult.FAIL;
        }
        RealmCoreService.Result allowed = RealmCoreService.canPlace(player, realmId, context.getClickedPos());
        if (allowed != RealmCoreService.Result.SUCCESS) {
            player.displayClientMessage(message(allowed), true);
            return InteractionResult.FAIL;
        }
        InteractionResult placed = super.place(context);
        // If the vanilla placement did not go through, its result is returned unchanged, and no
        // block entity is initialized.
        if (!placed.consumesAction()) {
            return placed;
        }
        if (player.level().getBlockEntity(context.getClickedPos()) instanceof RealmCoreBlockEntity core) {
            // The block entity must carry its ids before RealmCoreService.placed runs, because
            // placed receives the core itself.
            core.initialize(realmId, ownerId);
            RealmCoreService.Result result = RealmCoreService.placed(player, core, context.getClickedPos());
            if (result != RealmCoreService.Result.SUCCESS) {
                // Removing the block undoes a placement that placed rejected. The return value of
                // FAIL then reports the attempt as failed.
                player.level().removeBlock(context.getClickedPos(), false);
                player.displayClientMessage(message(result), true);
                return InteractionResult.FAIL;
            }
        }
        return placed;
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            Item.TooltipContext context,
            List<Component> tooltip,
            TooltipFlag flag
    ) {
        super.appendHoverText(stack, context, tooltip, flag);
        realmId(stack).ifPresent(id -> {
            tooltip.add(Component.translatable("tooltip.pocketrealms.realm_core.packed")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            tooltip.add(Component.literal(id.toString()).withStyle(ChatFormatting.DARK_GRAY));
        });
    }

    /**
     * Builds the key from the lowercased enum name. For example, Result.SUCCESS becomes
     * message.pocketrealms.realm_core.success, so each Result constant needs a matching
     * translation entry.
     */
    static Component message(RealmCoreService.Result result) {
        return Component.translatable(
                "message.pocketrealms.realm_core." + result.name().toLowerCase(Locale.ROOT)
        );
    }
}
