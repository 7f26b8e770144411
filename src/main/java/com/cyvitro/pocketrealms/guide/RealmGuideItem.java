package com.cyvitro.pocketrealms.guide;

import com.cyvitro.pocketrealms.client.guide.RealmGuideScreen;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

/**
 * The field guide. Using it opens the guide screen on the client; the server side does nothing.
 */
public final class RealmGuideItem extends Item {
    public RealmGuideItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // The screen class is referenced only on DistExecutor's CLIENT path, so a dedicated server
        // never loads it.
        if (level.isClientSide) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> RealmGuideScreen::open);
        }
        // Reading the guide does not use it up.
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }
}
