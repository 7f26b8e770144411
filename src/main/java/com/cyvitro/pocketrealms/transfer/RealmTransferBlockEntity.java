/*
 * Makes a block act as one end of a shared item or fluid store that links an overworld block with
 * a pocket-dimension block. The block gets a binding through initialize or from its saved tag. On
 * the server it then registers its dimension and position as that binding's overworld or pocket
 * endpoint in the server-wide saved data. While registered, it exposes a capability handler that
 * looks up the shared channel on every call and forwards to it, subject to the endpoint mode.
 * Binding and mode are saved with the block and sent to clients.
 */
package com.cyvitro.pocketrealms.transfer;

import com.cyvitro.pocketrealms.realm.PocketRealmDimensions;
import com.cyvitro.pocketrealms.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.IItemHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RealmTransferBlockEntity extends BlockEntity {
    /**
     * Fixed at construction; selects both the block entity type passed to the superclass and which
     * of the two capability handlers is ever built.
     */
    private final TransferKind kind;
    /**
     * Null until initialize or loading supplies one; after that, initialize accepts only an equal
     * binding.
     */
    private RealmTransferBinding binding;
    private TransferEndpointMode mode = TransferEndpointMode.BIDIRECTIONAL;
    /**
     * True only after the saved data accepted this block as its side's endpoint; capabilities and
     * channel lookups stay hidden while it is false.
     */
    private boolean registered;
    /**
     * Starts empty so the invalidate calls in the first rebuildCapabilities have nothing to act
     * on.
     */
    private LazyOptional<IItemHandler> itemCapability = LazyOptional.empty();
    private LazyOptional<IFluidHandler> fluidCapability = LazyOptional.empty();

    public static RealmTransferBlockEntity item(BlockPos position, BlockState state) {
        return new RealmTransferBlockEntity(position, state, TransferKind.ITEM);
    }

    public static RealmTransferBlockEntity fluid(BlockPos position, BlockState state) {
        return new RealmTransferBlockEntity(position, state, TransferKind.FLUID);
    }

    private RealmTransferBlockEntity(BlockPos position, BlockState state, TransferKind kind) {
        super(kind == TransferKind.ITEM ? ModBlockEntities.REALM_ITEM_INTERFACE.get()
                : ModBlockEntities.REALM_FLUID_INTERFACE.get(), position, state);
        this.kind = kind;
    }

    /**
     * Both checks run before any field changes, so a rejected call leaves the block untouched.
     * Passing an equal binding again re-runs registration, which succeeds when the stored endpoint
     * is this same position.
     */
    public void initialize(RealmTransferBinding binding) {
        if (binding.kind() != this.kind) {
            throw new IllegalArgumentException("Transfer endpoint kind mismatch");
        }
        if (this.binding != null && !this.binding.equals(binding)) {
            throw new IllegalStateException("Endpoint is already bound");
        }
        this.binding = binding;
        registerEndpoint();
        // Invalidates handlers handed out earlier, so cached holders such as pipes fetch fresh
        // ones after the binding changes.
        rebuildCapabilities();
        changedAndSync();
    }

    public RealmTransferBinding binding() {
        return binding;
    }

    public TransferEndpointMode mode() {
        return mode;
    }

    public boolean registered() {
        return registered;
    }

    /**
     * Needs this block to be registered; the channel must then hold both an overworld and a pocket
     * endpoint.
     */
    public boolean paired() {
        final RealmTransferSavedData.Channel channel = channel();
        return channel != null
                && channel.overworldEndpoint().isPresent()
                && channel.pocketEndpoint().isPresent();
    }

    /**
     * The handlers read mode on each call; the rebuild also invalidates old handler references, so
     * holders fetch new ones under the new mode.
     */
    public void cycleMode() {
        mode = mode.next();
        rebuildCapabilities();
        changedAndSync();
    }

    /**
     * False while the block has no level, so such a block is treated as an overworld-side
     * endpoint.
     */
    private boolean isPocketEndpoint() {
        return level != null && level.dimension().equals(PocketRealmDimensions.POCKET_SPACE);
    }

    private void registerEndpoint() {
        // Cleared first, so any early return below leaves the block unregistered and its
        // capabilities hidden.
        registered = false;
        // Only the server side registers; client copies of the block never touch the saved data.
        if (binding == null || !(level instanceof ServerLevel serverLevel)) {
            return;
        }
        final boolean pocket = isPocketEndpoint();
        // Only endpoints in the pocket dimension or the overworld take part in a link.
        if (!pocket && !level.dimension().equals(Level.OVERWORLD)) {
            return;
        }
        // The saved data refuses when this side already holds a different endpoint: a second
        // overworld block carrying the same binding at another position stays unregistered.
        registered = RealmTransferSavedData.get(serverLevel.getServer()).registerEndpoint(binding, pocket,
                new RealmTransferSavedData.Endpoint(level.dimension().location(), worldPosition));
    }

    public void unregisterEndpoint() {
        // An unregistered block never calls into the saved data, so it cannot clear the endpoint
        // slot held by another block with the same binding.
        if (binding == null || !registered || !(level instanceof ServerLevel serverLevel)) {
            return;
        }
        RealmTransferSavedData.get(serverLevel.getServer()).unregisterEndpoint(binding.linkId(),
                isPocketEndpoint(),
                new RealmTransferSavedData.Endpoint(level.dimension().location(), worldPosition));
        registered = false;
    }

    private RealmTransferSavedData.Channel channel() {
        // Null on the client, before binding, or when registration was refused. Otherwise
        // getOrCreate returns the channel that registration already created.
        if (binding == null || !registered || !(level instanceof ServerLevel serverLevel)) {
            return null;
        }
        return RealmTransferSavedData.get(serverLevel.getServer()).getOrCreate(binding);
    }

    private void rebuildCapabilities() {
        // Old handlers are invalidated before being replaced, so earlier holders see them as gone.
        // Only the handler that matches kind is built; the other stays empty.
        itemCapability.invalidate();
        fluidCapability.invalidate();
        itemCapability = kind == TransferKind.ITEM ? LazyOptional.of(EndpointItemHandler::new) : LazyOptional.empty();
        fluidCapability = kind == TransferKind.FLUID ? LazyOptional.of(EndpointFluidHandler::new) : LazyOptional.empty();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // registered is not saved, so each load has to register again from the loaded binding
        // before handlers are built.
        registerEndpoint();
        rebuildCapabilities();
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        itemCapability.invalidate();
        fluidCapability.invalidate();
    }

    @Override
    public @NotNull <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
        if (registered && capability == ForgeCapabilities.ITEM_HANDLER && kind == TransferKind.ITEM) {
            return itemCapability.cast();
        }
        if (registered && capability == ForgeCapabilities.FLUID_HANDLER && kind == TransferKind.FLUID) {
            return fluidCapability.cast();
        }
        return super.getCapability(capability, side);
    }

    private void changedAndSync() {
        // Marks the chunk for saving, so the binding and mode reach disk.
        setChanged();
        if (level != null && !level.isClientSide) {
            // UPDATE_ALL notifies neighbours and sends the new data to clients, so they see binding
            // and mode changes.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // An unbound block writes no Binding key and loads back as unbound.
        if (binding != null) {
            tag.put("Binding", binding.save());
        }
        tag.putString("Mode", mode.name());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        binding = tag.contains("Binding")
                ? RealmTransferBinding.load(tag.getCompound("Binding")).orElse(null)
                : null;
        // A stored binding of the other kind is dropped, so an item interface never loads a fluid
        // binding.
        if (binding != null && binding.kind() != kind) {
            binding = null;
        }
        try {
            mode = TransferEndpointMode.valueOf(tag.getString("Mode"));
        } catch (IllegalArgumentException exception) {
            mode = TransferEndpointMode.BIDIRECTIONAL;
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients receive the same data as the save, binding and mode included.
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Each call fetches the channel anew and acts on the channel's one shared ItemStackHandler, so
     * items inserted at one endpoint can be extracted at the other.
     */
    private final class EndpointItemHandler implements IItemHandler {
        @Override
        public int getSlots() {
            return RealmTransferSavedData.ITEM_SLOTS;
        }

        @Override
        public @NotNull ItemStack getStackInSlot(int slot) {
            final RealmTransferSavedData.Channel channel = channel();
            return channel == null ? ItemStack.EMPTY : channel.items().getStackInSlot(slot);
        }

        @Override
        public @NotNull ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            final RealmTransferSavedData.Channel channel = channel();
            // Returning the input stack unchanged signals that nothing was inserted: there is no
            // channel or the mode forbids insertion.
            return channel != null && mode.allowsInsert()
                    ? channel.items().insertItem(slot, stack, simulate)
                    : stack;
        }

        @Override
        public @NotNull ItemStack extractItem(int slot, int amount, boolean simulate) {
            final RealmTransferSavedData.Channel channel = channel();
            return channel != null && mode.allowsExtract()
                    ? channel.items().extractItem(slot, amount, simulate)
                    : ItemStack.EMPTY;
        }

        @Override
        public int getSlotLimit(int slot) {
            final RealmTransferSavedData.Channel channel = channel();
            // Without a channel, the stack limit of 64 is reported.
            return channel == null ? 64 : channel.items().getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            final RealmTransferSavedData.Channel channel = channel();
            // Validity also depends on mode, so output-only endpoints report every item as
            // invalid.
            return mode.allowsInsert() && channel != null && channel.items().isItemValid(slot, stack);
        }
    }

    /**
     * Forwards to the channel's single shared FluidTank, gated by mode the same way as the item
     * handler.
     */
    private final class EndpointFluidHandler implements IFluidHandler {
        @Override
        public int getTanks() {
            return 1;
        }

        @Override
        public @NotNull FluidStack getFluidInTank(int tank) {
            final RealmTransferSavedData.Channel channel = channel();
            // Returns a copy, so changes to the returned stack cannot alter the tank.
            return tank == 0 && channel != null ? channel.fluid().getFluid().copy() : FluidStack.EMPTY;
        }

        @Override
        public int getTankCapacity(int tank) {
            // Capacity is reported even when there is no channel, since it is a fixed constant.
            return tank == 0 ? RealmTransferSavedData.FLUID_CAPACITY : 0;
        }

        @Override
        public boolean isFluidValid(int tank, @NotNull FluidStack stack) {
            // Ignores the fluid itself; only the tank index and the insert permission decide the
            // answer.
            return tank == 0 && mode.allowsInsert();
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            final RealmTransferSavedData.Channel channel = channel();
            // Zero means nothing was filled, both when there is no channel and when the mode
            // refuses insertion.
            return channel != null && mode.allowsInsert() ? channel.fluid().fill(resource, action) : 0;
        }

        @Override
        public @NotNull FluidStack drain(FluidStack resource, FluidAction action) {
            final RealmTransferSavedData.Channel channel = channel();
            return channel != null && mode.allowsExtract()
                    ? channel.fluid().drain(resource, action)
                    : FluidStack.EMPTY;
        }

        @Override
        public @NotNull FluidStack drain(int maxDrain, FluidAction action) {
            final RealmTransferSavedData.Channel channel = channel();
            return channel != null && mode.allowsExtract()
                    ? channel.fluid().drain(maxDrain, action)
                    : FluidStack.EMPTY;
        }
    }
}
