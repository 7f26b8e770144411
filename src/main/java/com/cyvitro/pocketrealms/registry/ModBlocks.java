/*
 * Registers the mod's five blocks lazily under the pocketrealms namespace, fixing hardness, blast
 * resistance, sound and light for each. ModBlockEntities and ModItems read these entries with
 * get(), so they rely on this register having fired first.
 */
package com.cyvitro.pocketrealms.registry;

import com.cyvitro.pocketrealms.door.block.RealmDoorBlock;
import com.cyvitro.pocketrealms.realm.core.RealmCoreBlock;
import com.cyvitro.pocketrealms.snapshot.block.MiniatureProjectorBlock;
import com.cyvitro.pocketrealms.transfer.RealmTransferBlock;
import com.cyvitro.pocketrealms.transfer.TransferKind;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModBlocks {
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "pocketrealms");

    /**
     * Strength is hardness then blast resistance; noOcclusion stops the door hiding the faces of
     * neighbouring blocks.
     */
    public static final RegistryObject<RealmDoorBlock> REALM_DOOR = BLOCKS.register(
            "realm_door", () -> new RealmDoorBlock(BlockBehaviour.Properties.of()
                    .strength(5.0F, 1200.0F).sound(SoundType.METAL).noOcclusion()));
    /**
     * Every state of the projector gives light level 4.
     */
    public static final RegistryObject<MiniatureProjectorBlock> MINIATURE_PROJECTOR = BLOCKS.register(
            "miniature_projector", () -> new MiniatureProjectorBlock(BlockBehaviour.Properties.of()
                    .strength(4.0F, 12.0F).sound(SoundType.METAL).lightLevel(state -> 4).noOcclusion()));
    /**
     * Hardness -1 makes the core unbreakable by mining, 3,600,000 resistance keeps explosions from
     * destroying it, and without a loot table it never drops an item.
     */
    public static final RegistryObject<RealmCoreBlock> REALM_CORE = BLOCKS.register(
            "realm_core", () -> new RealmCoreBlock(BlockBehaviour.Properties.of()
                    .strength(-1.0F, 3_600_000.0F).sound(SoundType.METAL).lightLevel(state -> 12).noLootTable()));
    /**
     * Both interfaces use one block class; the TransferKind argument is what separates item from
     * fluid.
     */
    public static final RegistryObject<RealmTransferBlock> REALM_ITEM_INTERFACE = BLOCKS.register(
            "realm_item_interface", () -> new RealmTransferBlock(BlockBehaviour.Properties.of()
                    .strength(4.0F, 12.0F).sound(SoundType.METAL), TransferKind.ITEM));
    public static final RegistryObject<RealmTransferBlock> REALM_FLUID_INTERFACE = BLOCKS.register(
            "realm_fluid_interface", () -> new RealmTransferBlock(BlockBehaviour.Properties.of()
                    .strength(4.0F, 12.0F).sound(SoundType.METAL), TransferKind.FLUID));

    private ModBlocks() {}
}
