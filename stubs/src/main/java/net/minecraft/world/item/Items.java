// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.world.item;

/** Items the host itself needs: the item of an empty stack. */
public final class Items {
    public static final Item AIR = new Item(new Item.Properties());

    private Items() {
    }
}
