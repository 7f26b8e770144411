package com.cyvitro.pocketrealms.realm.core;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * Used on a realm core to widen its realm by RealmCoreService.EXTENSION_PER_SIDE on each side. One
 * extender is consumed per successful expansion, except in creative mode.
 */
public final class RealmCoreExtenderItem extends Item {
    public RealmCoreExtenderItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        // Any block other than a realm core ignores the extender.
        if (!(level.getBlockEntity(context.getClickedPos()) instanceof RealmCoreBlockEntity core)) {
            return InteractionResult.PASS;
        }
        // The client reports success so the hand swings. The server alone decides the outcome.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        if (!(context.getPlayer() instanceof ServerPlayer player)) {
            return InteractionResult.FAIL;
        }
        RealmCoreService.Result result = RealmCoreService.extend(player, core);
        player.displayClientMessage(RealmCoreItem.message(result), true);
        if (result != RealmCoreService.Result.SUCCESS) {
            return InteractionResult.FAIL;
        }
        if (!player.isCreative()) {
            context.getItemInHand().shrink(1);
        }
        return InteractionResult.CONSUME;
    }
}
