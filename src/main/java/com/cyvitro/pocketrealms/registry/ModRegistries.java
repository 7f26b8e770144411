package com.cyvitro.pocketrealms.registry;

import net.minecraftforge.eventbus.api.IEventBus;

public final class ModRegistries {
    /**
     * Puts every deferred register on the mod bus. Blocks come first because the item and
     * block-entity factories call ModBlocks suppliers.
     */
    public static void register(IEventBus modEventBus) {
        ModBlocks.BLOCKS.register(modEventBus);
        ModItems.ITEMS.register(modEventBus);
        ModBlockEntities.BLOCK_ENTITIES.register(modEventBus);
        ModMenus.MENUS.register(modEventBus);
        ModCreativeTabs.TABS.register(modEventBus);
    }

    private ModRegistries() {}
}
