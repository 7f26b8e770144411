/*
 * Stores a projector's display and realm ids, its last preview (realm, width, height, depth and a
 * valid flag), and three render toggles for the miniature. `initialize` binds the ids,
 * `setPreview` records preview results and `setRenderOptions` changes the toggles. Each of these
 * marks the entity dirty and, on the server, pushes the full saved tag to clients through the
 * update tag and packet.
 */
package com.cyvitro.pocketrealms.snapshot.block;

import com.cyvitro.pocketrealms.registry.ModBlockEntities;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Persists the miniature display and preview state of a projector.
 */
public final class MiniatureProjectorBlockEntity extends BlockEntity {
    /**
     * Null until `initialize`; the block treats a null display or realm id as an unconfigured
     * projector.
     */
    private @Nullable UUID displayId;
    private @Nullable UUID realmId;
    /**
     * With a null realm and zero sizes, there is no preview at all.
     */
    private @Nullable UUID previewRealmId;
    private int previewWidth;
    private int previewHeight;
    private int previewDepth;
    private boolean previewValid;
    /**
     * Toggles default to true, and loading keeps true for any key the tag lacks.
     */
    private boolean showEntities = true;
    private boolean showBlockEntities = true;
    private boolean showFluids = true;

    public MiniatureProjectorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.MINIATURE_PROJECTOR.get(), pos, state);
    }

    /**
     * Binding is write-once. Repeating the same pair is accepted and clears the preview again,
     * while a different pair throws IllegalStateException.
     */
    public void initialize(UUID displayId, UUID realmId) {
        if (displayId == null || realmId == null) {
            throw new IllegalArgumentException("Projector identity is required");
        }
        if (this.displayId != null && (!this.displayId.equals(displayId) || !this.realmId.equals(realmId))) {
            throw new IllegalStateException("Projector is already configured");
        }
        this.displayId = displayId;
        this.realmId = realmId;
        // After binding, `previewMatches` is false for every realm until `setPreview` runs again.
        clearPreview();
        changedAndSync();
    }

    public @Nullable UUID displayId() {
        return displayId;
    }

    public @Nullable UUID realmId() {
        return realmId;
    }

    public @Nullable UUID previewRealmId() {
        return previewRealmId;
    }

    public int previewWidth() {
        return previewWidth;
    }

    public int previewHeight() {
        return previewHeight;
    }

    public int previewDepth() {
        return previewDepth;
    }

    public boolean previewValid() {
        return previewValid;
    }

    public boolean showEntities() {
        return showEntities;
    }

    public boolean showBlockEntities() {
        return showBlockEntities;
    }

    public boolean showFluids() {
        return showFluids;
    }

    public boolean previewMatches(@Nullable UUID realmId) {
        // A null argument never matches, and neither does a cleared preview.
        return realmId != null && realmId.equals(previewRealmId);
    }

    public void setRenderOptions(boolean showEntities, boolean showBlockEntities, boolean showFluids) {
        this.showEntities = showEntities;
        this.showBlockEntities = showBlockEntities;
        this.showFluids = showFluids;
        changedAndSync();
    }

    public void setPreview(UUID previewRealmId, int width, int height, int depth, boolean valid) {
        // Sizes must each be at least 1, but `valid` may be false; the block then treats the
        // preview as needing re-preparation.
        if (previewRealmId == null || width < 1 || height < 1 || depth < 1) {
            throw new IllegalArgumentException("Invalid projector preview");
        }
        this.previewRealmId = previewRealmId;
        this.previewWidth = width;
        this.previewHeight = height;
        this.previewDepth = depth;
        this.previewValid = valid;
        changedAndSync();
    }

    private void changedAndSync() {
        setChanged();
        // UPDATE_ALL updates neighbours and sends the change to clients via getUpdatePacket. On the
        // client only the dirty mark applies.
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * Does not sync by itself; `initialize` syncs right after calling it.
     */
    private void clearPreview() {
        previewRealmId = null;
        previewWidth = 0;
        previewHeight = 0;
        previewDepth = 0;
        previewValid = false;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Ids are written only when set, and loading turns an absent key back into null.
        if (displayId != null) {
            tag.putUUID("DisplayId", displayId);
        }
        if (realmId != null) {
            tag.putUUID("RealmId", realmId);
        }
        if (previewRealmId != null) {
            tag.putUUID("PreviewRealmId", previewRealmId);
        }
        tag.putInt("PreviewWidth", previewWidth);
        tag.putInt("PreviewHeight", previewHeight);
        tag.putInt("PreviewDepth", previewDepth);
        tag.putBoolean("PreviewValid", previewValid);
        tag.putBoolean("ShowEntities", showEntities);
        tag.putBoolean("ShowBlockEntities", showBlockEntities);
        tag.putBoolean("ShowFluids", showFluids);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        displayId = tag.hasUUID("DisplayId") ? tag.getUUID("DisplayId") : null;
        realmId = tag.hasUUID("RealmId") ? tag.getUUID("RealmId") : null;
        previewRealmId = tag.hasUUID("PreviewRealmId") ? tag.getUUID("PreviewRealmId") : null;
        // Negative stored sizes are clamped to 0, the same value a cleared preview holds.
        previewWidth = Math.max(0, tag.getInt("PreviewWidth"));
        previewHeight = Math.max(0, tag.getInt("PreviewHeight"));
        previewDepth = Math.max(0, tag.getInt("PreviewDepth"));
        previewValid = tag.getBoolean("PreviewValid");
        // A missing key yields true, so the default survives; only an explicit false disables the
        // toggle.
        showEntities = !tag.contains("ShowEntities") || tag.getBoolean("ShowEntities");
        showBlockEntities = !tag.contains("ShowBlockEntities") || tag.getBoolean("ShowBlockEntities");
        showFluids = !tag.contains("ShowFluids") || tag.getBoolean("ShowFluids");
    }

    public AABB getRenderBoundingBox() {
        // The box spans 4 blocks horizontally, centred on the block (x - 1.5 to x + 2.5), and
        // rises 4.25 blocks from its base.
        return new AABB(worldPosition.getX() - 1.5, worldPosition.getY(), worldPosition.getZ() - 1.5,
                worldPosition.getX() + 2.5, worldPosition.getY() + 4.25, worldPosition.getZ() + 2.5);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients receive every saved field, without id or position metadata, so they hold the
        // same preview and toggle state as the server.
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet is built from `getUpdateTag`, so each `changedAndSync` call sends the full
        // field set.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
