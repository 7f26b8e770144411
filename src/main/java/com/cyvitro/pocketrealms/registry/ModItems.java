/*
 * Registers the mod's eight items under pocketrealms, most of them tied to a block from ModBlocks
 * and each with its own stack limit. The block-backed entries call ModBlocks get() inside their
 * suppliers, so they depend on the blocks being registered first.
 */
package com.cyvitro.pocketrealms.registry;

import com.cyvitro.pocketrealms.door.item.RealmDoorItem;
import com.cyvitro.pocketrealms.guide.RealmGuideItem;
import com.cyvitro.pocketrealms.realm.core.RealmCoreExtenderItem;
import com.cyvitro.pocketrealms.realm.core.RealmCoreItem;
import com.cyvitro.pocketrealms.transfer.RealmTransferBlockItem;
import com.cyvitro.pocketrealms.transfer.TransferKind;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModItems {
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "pocketrealms");

    /**
     * A plain item with no behaviour of its own, stacking to 16.
     */
    public static final RegistryObject<Item> SPATIAL_CORE = ITEMS.register("spatial_core",
            () -> new Item(new Item.Properties().stacksTo(16)));
    /**
     * Stacks to 1, so each door item stays a separate stack.
     */
    public static final RegistryObject<RealmDoorItem> REALM_DOOR = ITEMS.register(
            "realm_door", () -> new RealmDoorItem(ModBlocks.REALM_DOOR.get(),
                    new Item.Properties().stacksTo(1)));
    /**
     * A plain BlockItem with default properties, so it stacks to 64.
     */
    public static final RegistryObject<BlockItem> MINIATURE_PROJECTOR = ITEMS.register(
            "miniature_projector", () -> new BlockItem(ModBlocks.MINIATURE_PROJECTOR.get(),
                    new Item.Properties()));
    /**
     * Stacks to 1 and is not listed in the creative tab.
     */
    public static final RegistryObject<RealmCoreItem> REALM_CORE = ITEMS.register(
            "realm_core", () -> new RealmCoreItem(ModBlocks.REALM_CORE.get(),
                    new Item.Properties().stacksTo(1)));
    public static final RegistryObject<RealmCoreExtenderItem> REALM_CORE_EXTENDER = ITEMS.register(
            "realm_core_extender", () -> new RealmCoreExtenderItem(new Item.Properties().stacksTo(16)));
    /**
     * Interface items stack to 2 and are given the same TransferKind as their block, ITEM here and
     * FLUID below.
     */
    public static final RegistryObject<RealmTransferBlockItem> REALM_ITEM_INTERFACE = ITEMS.register(
            "realm_item_interface", () -> new RealmTransferBlockItem(ModBlocks.REALM_ITEM_INTERFACE.get(),
                    new Item.Properties().stacksTo(2),
                    TransferKind.ITEM));
    public static final RegistryObject<RealmTransferBlockItem> REALM_FLUID_INTERFACE = ITEMS.register(
            "realm_fluid_interface", () -> new RealmTransferBlockItem(ModBlocks.REALM_FLUID_INTERFACE.get(),
                    new Item.Properties().stacksTo(2),
                    TransferKind.FLUID));
    /**
     * The field guide, stacking to 1. Every player is given one on first join (RealmGuideDelivery).
     */
    public static final RegistryObject<RealmGuideItem> REALM_GUIDE = ITEMS.register(
            "realm_guide", () -> new RealmGuideItem(new Item.Properties().stacksTo(1)));

    private ModItems() {}
}
