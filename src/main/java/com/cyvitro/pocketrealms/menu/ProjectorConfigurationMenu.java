/*
 * Carries a projector's settings from the server to its configuration screen as a menu with no
 * item slots. The buffer constructor decodes the block position, display id, two center
 * coordinates, a var-int chunk diameter and three visibility flags, then hands them to the field
 * constructor, which stores them unchanged. The menu stays open only while the player is near the
 * projector block.
 */
package com.cyvitro.pocketrealms.menu;

import com.cyvitro.pocketrealms.registry.ModMenus;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public final class ProjectorConfigurationMenu extends AbstractContainerMenu {
  private final BlockPos projectorPosition;
  private final UUID displayId;
  private final int centerX;
  private final int centerZ;
  private final int chunkDiameter;
  private final boolean showEntities;
  private final boolean showBlockEntities;
  private final boolean showFluids;

  /**
   * Reads in a fixed order: position, UUID, two ints, a var-int, then three booleans. The writer
   * on the server must emit them in exactly this order, or every later field is read from the
   * wrong bytes.
   */
  public ProjectorConfigurationMenu(int containerId, Inventory inventory, FriendlyByteBuf buffer) {
    this(
        containerId,
        inventory,
        buffer.readBlockPos(), buffer.readUUID(), buffer.readInt(), buffer.readInt(),
        buffer.readVarInt(), buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean());
  }

  public ProjectorConfigurationMenu(
      int containerId, Inventory inventory, BlockPos projectorPosition, UUID displayId, int centerX, int centerZ, int chunkDiameter,
      boolean showEntities, boolean showBlockEntities, boolean showFluids) {
    super(ModMenus.PROJECTOR_CONFIGURATION.get(), containerId);
    // immutable() keeps the stored position from following later changes to a mutable BlockPos
    // passed in.
    this.projectorPosition = projectorPosition.immutable();
    this.displayId = displayId;
    this.centerX = centerX;
    this.centerZ = centerZ;
    this.chunkDiameter = chunkDiameter;
    this.showEntities = showEntities;
    this.showBlockEntities = showBlockEntities;
    this.showFluids = showFluids;
  }

  public BlockPos projectorPosition() { return projectorPosition; }
  public UUID displayId() { return displayId; }
  public int centerX() { return centerX; }
  public int centerZ() { return centerZ; }
  public int chunkDiameter() { return chunkDiameter; }
  public boolean showEntities() { return showEntities; }
  public boolean showBlockEntities() { return showBlockEntities; }
  public boolean showFluids() { return showFluids; }

  @Override
  public ItemStack quickMoveStack(Player player, int slot) { return ItemStack.EMPTY; }

  @Override
  public boolean stillValid(Player player) {
    // Compares squared distance to the block's center against 64. For example, a player 5, 3 and 4
    // blocks away on each axis gives 25 + 9 + 16 = 50, so the menu stays open.
    return player.distanceToSqr(projectorPosition.getX() + 0.5D, projectorPosition.getY() + 0.5D, projectorPosition.getZ() + 0.5D) <= 64.0D;
  }
}
