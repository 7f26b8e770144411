/*
 * Carries the data for a realm creation screen: the door's lower block position, its id, a
 * revision number, a draft configuration and the list of structure ids the player may choose from.
 * The buffer constructor reads these in order and decodes the configuration through
 * RealmDraftConfiguration. It reads the structure list last, through readAvailableStructures, so
 * the server must write it last, with writeAvailableStructures. The structure list is capped on
 * both the write and read side.
 */
package com.cyvitro.pocketrealms.menu;

import com.cyvitro.pocketrealms.creation.RealmDraftConfiguration;
import com.cyvitro.pocketrealms.registry.ModMenus;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public final class RealmCreationMenu extends AbstractContainerMenu {
  /**
   * The same cap is checked by the writer and by the reader, so a list the writer accepts always
   * decodes.
   */
  private static final int MAX_AVAILABLE_STRUCTURES = 4096;
  private final BlockPos lowerPosition;
  private final UUID doorId;
  private final long revision;
  private final RealmDraftConfiguration configuration;
  private final List<ResourceLocation> availableStructures;

  /**
   * The revision is a var-long and the structure list comes last, after the configuration's own
   * encoding.
   */
  public RealmCreationMenu(int containerId, Inventory inventory, FriendlyByteBuf buffer) {
    this(
        containerId,
        inventory,
        buffer.readBlockPos(),
        buffer.readUUID(),
        buffer.readVarLong(),
        RealmDraftConfiguration.decode(buffer),
        readAvailableStructures(buffer));
  }

  public RealmCreationMenu(
      int containerId,
      Inventory inventory,
      BlockPos lowerPosition,
      UUID doorId,
      long revision,
      RealmDraftConfiguration configuration,
      List<ResourceLocation> availableStructures) {
    super(ModMenus.REALM_CREATION.get(), containerId);
    this.lowerPosition = lowerPosition.immutable();
    this.doorId = doorId;
    this.revision = revision;
    this.configuration = configuration;
    // List.copyOf makes an unmodifiable copy, so the returned list can't be changed through this
    // menu or by the caller's original list; it throws on null elements.
    this.availableStructures = List.copyOf(availableStructures);
  }

  public BlockPos lowerPosition() { return lowerPosition; }
  public UUID doorId() { return doorId; }
  public long revision() { return revision; }
  public RealmDraftConfiguration configuration() { return configuration; }
  public List<ResourceLocation> availableStructures() { return availableStructures; }

  public static void writeAvailableStructures(FriendlyByteBuf buffer, List<ResourceLocation> structures) {
    // Throws before anything is written, so an oversized list never leaves a partial count in the
    // buffer.
    if (structures.size() > MAX_AVAILABLE_STRUCTURES) throw new IllegalArgumentException("Too many structures for realm creation menu");
    buffer.writeVarInt(structures.size());
    structures.forEach(buffer::writeResourceLocation);
  }

  private static List<ResourceLocation> readAvailableStructures(FriendlyByteBuf buffer) {
    int count = buffer.readVarInt();
    // The count is checked before it sizes the ArrayList, so a corrupt or negative var-int fails
    // with a clear message instead of a huge or invalid allocation.
    if (count < 0 || count > MAX_AVAILABLE_STRUCTURES) throw new IllegalArgumentException("Invalid structure count in realm creation menu");
    ArrayList<ResourceLocation> structures = new ArrayList<>(count);
    for (int index = 0; index < count; index++) structures.add(buffer.readResourceLocation());
    return structures;
  }

  /**
   * No slots, so there is never anything to shift-click.
   */
  @Override
  public ItemStack quickMoveStack(Player player, int slot) { return ItemStack.EMPTY; }

  @Override
  public boolean stillValid(Player player) {
    // Same rule as the projector menu: within 8 blocks (8 squared is 64) of the block's center.
    return player.distanceToSqr(lowerPosition.getX() + 0.5D, lowerPosition.getY() + 0.5D, lowerPosition.getZ() + 0.5D) <= 64.0D;
  }
}
