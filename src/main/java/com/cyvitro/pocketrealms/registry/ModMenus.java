/*
 * Registers three menu types under pocketrealms. IForgeMenuType.create takes a factory receiving
 * the window id, the player inventory and a network buffer, so the client copy of each menu is
 * built from extra data the server writes when it opens the menu, and each constructor must accept
 * that signature.
 */
package com.cyvitro.pocketrealms.registry;

import com.cyvitro.pocketrealms.menu.ProjectorConfigurationMenu;
import com.cyvitro.pocketrealms.menu.RealmCreationMenu;
import com.cyvitro.pocketrealms.menu.RealmDoorReconnectMenu;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModMenus {
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "pocketrealms");

    /**
     * The menu class's constructor reference serves as the client factory.
     */
    public static final RegistryObject<MenuType<RealmCreationMenu>> REALM_CREATION =
            MENUS.register("realm_creation", () -> IForgeMenuType.create(RealmCreationMenu::new));
    public static final RegistryObject<MenuType<ProjectorConfigurationMenu>> PROJECTOR_CONFIGURATION =
            MENUS.register("projector_configuration", () ->
                    IForgeMenuType.create(ProjectorConfigurationMenu::new));
    public static final RegistryObject<MenuType<RealmDoorReconnectMenu>> REALM_DOOR_RECONNECT =
            MENUS.register("realm_door_reconnect", () -> IForgeMenuType.create(RealmDoorReconnectMenu::new));

    private ModMenus() {}
}
