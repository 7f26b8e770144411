// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.world.inventory;

import net.minecraftforge.network.IContainerFactory;

/** A kind of menu; the client builds its copy of an opened menu through the factory. */
public class MenuType<T extends AbstractContainerMenu> {
    private final IContainerFactory<T> factory;

    public MenuType(IContainerFactory<T> factory) {
        this.factory = factory;
    }

    /** The client's copy of an opened menu, built from the extra data the server wrote. */
    public T create(int containerId, net.minecraft.world.entity.player.Inventory inventory,
            net.minecraft.network.FriendlyByteBuf extraData) {
        return factory.create(containerId, inventory, extraData);
    }
}
