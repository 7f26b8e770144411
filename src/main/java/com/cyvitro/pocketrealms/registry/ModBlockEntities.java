/*
 * Registers five block entity types under the pocketrealms namespace, each bound to its block from
 * ModBlocks. The suppliers run only when the deferred register fires, so the ModBlocks lookups
 * happen after the blocks exist. Each type accepts only the block listed with it, so its block
 * entity is created only on that block.
 */
package com.cyvitro.pocketrealms.registry;

import com.cyvitro.pocketrealms.door.entity.RealmDoorBlockEntity;
import com.cyvitro.pocketrealms.realm.core.RealmCoreBlockEntity;
import com.cyvitro.pocketrealms.snapshot.block.MiniatureProjectorBlockEntity;
import com.cyvitro.pocketrealms.transfer.RealmTransferBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModBlockEntities {
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "pocketrealms");

    /**
     * build(null) supplies no data-fixer type.
     */
    public static final RegistryObject<BlockEntityType<RealmDoorBlockEntity>> REALM_DOOR =
            BLOCK_ENTITIES.register("realm_door", () -> BlockEntityType.Builder.of(
                    RealmDoorBlockEntity::new, ModBlocks.REALM_DOOR.get()).build(null));
    public static final RegistryObject<BlockEntityType<MiniatureProjectorBlockEntity>> MINIATURE_PROJECTOR =
            BLOCK_ENTITIES.register("miniature_projector", () -> BlockEntityType.Builder.of(
                   MiniatureProjectorBlockEntity::new, ModBlocks.MINIATURE_PROJECTOR.get()).build(null));

    public static final RegistryObject<BlockEntityType<RealmCoreBlockEntity>> REALM_CORE =
            BLOCK_ENTITIES.register("realm_core", () -> BlockEntityType.Builder.of(
                    RealmCoreBlockEntity::new, ModBlocks.REALM_CORE.get()).build(null));
    /**
     * Item and fluid interfaces share one class; the item and fluid factories set the kind, so the
     * two types differ only in factory and allowed block.
     */
    public static final RegistryObject<BlockEntityType<RealmTransferBlockEntity>> REALM_ITEM_INTERFACE =
            BLOCK_ENTITIES.register("realm_item_interface", () -> BlockEntityType.Builder.of(
                    RealmTransferBlockEntity::item, ModBlocks.REALM_ITEM_INTERFACE.get()).build(null));
    public static final RegistryObject<BlockEntityType<RealmTransferBlockEntity>> REALM_FLUID_INTERFACE =
            BLOCK_ENTITIES.register("realm_fluid_interface", () -> BlockEntityType.Builder.of(
                    RealmTransferBlockEntity::fluid, ModBlocks.REALM_FLUID_INTERFACE.get()).build(null));

    private ModBlockEntities() {}
}
