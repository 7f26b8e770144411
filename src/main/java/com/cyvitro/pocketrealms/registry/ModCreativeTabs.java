/*
 * Registers one creative tab for the mod, titled through a translation key and showing the realm
 * door as its icon.
 */
package com.cyvitro.pocketrealms.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public final class ModCreativeTabs {
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "pocketrealms");

    /**
     * The icon and the contents are suppliers, so every ModItems get() runs when the tab is built,
     * after item registration rather than when this class loads.
     */
    public static final RegistryObject<CreativeModeTab> MAIN = TABS.register("main",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.pocketrealms.main"))
                    .icon(() -> new ItemStack(ModItems.REALM_DOOR.get()))
                    .displayItems((parameters, output) -> {
                        // Tab order follows these calls; the realm core and realm guide items are not listed here.
                        output.accept(ModItems.REALM_DOOR.get());
                        output.accept(ModItems.SPATIAL_CORE.get());
                        output.accept(ModItems.REALM_CORE_EXTENDER.get());
                        output.accept(ModItems.MINIATURE_PROJECTOR.get());
                        output.accept(ModItems.REALM_ITEM_INTERFACE.get());
                        output.accept(ModItems.REALM_FLUID_INTERFACE.get());
                    }).build());

    private ModCreativeTabs() {}
}
