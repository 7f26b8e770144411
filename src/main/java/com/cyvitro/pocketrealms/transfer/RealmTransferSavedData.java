/*
 * Server-wide saved data, stored with the overworld, that maps each link id to a channel. A
 * channel holds a 27-slot item handler, a 16000 mB fluid tank, and at most one overworld and one
 * pocket endpoint. Block entities register their endpoint here and then work on the channel's
 * handlers directly. Every content change marks this data dirty, so it is written out. Saving
 * writes the channels in link-id order under a schema version; loading rejects any other version,
 * bad bindings and duplicate link ids.
 */
package com.cyvitro.pocketrealms.transfer;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.fluids.capability.templates.FluidTank;
import net.minecraftforge.items.ItemStackHandler;

public final class RealmTransferSavedData extends SavedData {
    public static final int ITEM_SLOTS = 27;
    public static final int FLUID_CAPACITY = 16_000;

    private static final String DATA_NAME = "pocketrealms_transfers";
    private static final int SCHEMA_VERSION = 1;

    /**
     * The dimension id and the block position are both required; the position is stored packed
     * into one long.
     */
    public record Endpoint(ResourceLocation dimension, BlockPos position) {
        public Endpoint {
            if (dimension == null || position == null) {
                throw new IllegalArgumentException("Endpoint location is required");
            }
        }

        CompoundTag save() {
            final CompoundTag tag = new CompoundTag();
            tag.putString("Dimension", dimension.toString());
            tag.putLong("Position", position.asLong());
            return tag;
        }

        static Endpoint load(CompoundTag tag) {
            final ResourceLocation dimension = ResourceLocation.tryParse(tag.getString("Dimension"));
            // An unparseable dimension string aborts loading instead of producing an endpoint with
            // no dimension.
            if (dimension == null) {
                throw new IllegalArgumentException("Invalid endpoint dimension");
            }
            return new Endpoint(dimension, BlockPos.of(tag.getLong("Position")));
        }
    }

    /**
     * An inner class, so the handlers' change callbacks can mark the enclosing saved data dirty.
     */
    public final class Channel {
        private final RealmTransferBinding binding;
        private final ItemStackHandler items;
        private final FluidTank fluid;
        /**
         * Each side holds at most one endpoint; registerEndpoint refuses a second, different one.
         */
        private Endpoint overworldEndpoint;
        private Endpoint pocketEndpoint;

        private Channel(RealmTransferBinding binding) {
            this.binding = binding;
            this.items = new ItemStackHandler(ITEM_SLOTS) {
                @Override
                protected void onContentsChanged(int slot) {
                    // Any slot change dirties the whole saved data, so item moves done through the
                    // capability get saved.
                    setDirty();
                }
            };
            this.fluid = new FluidTank(FLUID_CAPACITY) {
                @Override
                protected void onContentsChanged() {
                    setDirty();
                }
            };
        }

        public RealmTransferBinding binding() {
            return binding;
        }

        public ItemStackHandler items() {
            return items;
        }

        public FluidTank fluid() {
            return fluid;
        }

        public Optional<Endpoint> overworldEndpoint() {
            return Optional.ofNullable(overworldEndpoint);
        }

        public Optional<Endpoint> pocketEndpoint() {
            return Optional.ofNullable(pocketEndpoint);
        }

        private CompoundTag save(HolderLookup.Provider registries) {
            // Starts from the binding's own tag, so load can rebuild the binding from the same
            // compound. The keys added below have to stay clear of the binding's keys.
            final CompoundTag tag = binding.save();
            tag.put("Items", items.serializeNBT(registries));
            tag.put("Fluid", fluid.writeToNBT(new CompoundTag()));
            if (overworldEndpoint != null) {
                tag.put("OverworldEndpoint", overworldEndpoint.save());
            }
            if (pocketEndpoint != null) {
                tag.put("PocketEndpoint", pocketEndpoint.save());
            }
            return tag;
        }
    }

    private final Map<UUID, Channel> channels = new HashMap<>();

    /**
     * Kept in the overworld's data storage, so every dimension shares one instance.
     * computeIfAbsent loads it from disk or builds an empty one under DATA_NAME.
     */
    public static RealmTransferSavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(
                        RealmTransferSavedData::new,
                        RealmTransferSavedData::load,
                        null
                ),
                DATA_NAME
        );
    }

    /**
     * A link id already mapped to a binding that is not equal throws instead of merging two links.
     * A new channel marks the data dirty.
     */
    public synchronized Channel getOrCreate(RealmTransferBinding binding) {
        final Channel existing = channels.get(binding.linkId());
        if (existing != null) {
            if (!existing.binding.equals(binding)) {
                throw new IllegalArgumentException("Transfer link identity collision");
            }
            return existing;
        }

        final Channel created = new Channel(binding);
        channels.put(binding.linkId(), created);
        setDirty();
        return created;
    }

    public synchronized Optional<Channel> channel(UUID linkId) {
        return Optional.ofNullable(channels.get(linkId));
    }

    /**
     * Registering the same endpoint again returns true. If the pocket side holds endpoint A, a
     * pocket call with A succeeds, while one with B returns false and keeps A.
     */
    public synchronized boolean registerEndpoint(RealmTransferBinding binding, boolean pocketEndpoint,
                                                 Endpoint endpoint) {
        final Channel channel = getOrCreate(binding);
        final Endpoint current = pocketEndpoint ? channel.pocketEndpoint : channel.overworldEndpoint;
        if (current != null && !current.equals(endpoint)) {
            return false;
        }
        if (pocketEndpoint) {
            channel.pocketEndpoint = endpoint;
        } else {
            channel.overworldEndpoint = endpoint;
        }
        setDirty();
        return true;
    }

    /**
     * A slot is cleared only when it holds exactly this endpoint, and only on the stated side. An
     * unknown link id does nothing.
     */
    public synchronized void unregisterEndpoint(UUID linkId, boolean pocketEndpoint, Endpoint endpoint) {
        final Channel channel = channels.get(linkId);
        if (channel == null) {
            return;
        }
        if (pocketEndpoint && endpoint.equals(channel.pocketEndpoint)) {
            channel.pocketEndpoint = null;
        }
        if (!pocketEndpoint && endpoint.equals(channel.overworldEndpoint)) {
            channel.overworldEndpoint = null;
        }
        setDirty();
    }

    public synchronized int channelCount() {
        return channels.size();
    }

    public synchronized CompoundTag save(CompoundTag tag) {
        // Without registries, item data is serialized with a null provider.
        return save(tag, null);
    }

    @Override
    public synchronized CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("SchemaVersion", SCHEMA_VERSION);
        final ListTag values = new ListTag();
        // HashMap order is unspecified; sorting by link id gives the same list order every time
        // for the same contents.
        channels.values().stream()
                .sorted((a, b) -> a.binding.linkId().compareTo(b.binding.linkId()))
                .map(channel -> channel.save(registries))
                .forEach(values::add);
        tag.put("Channels", values);
        return tag;
    }

    public static RealmTransferSavedData load(CompoundTag tag) {
        return load(tag, null);
    }

    public static RealmTransferSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        // A tag with no version reads as 0, so it is rejected along with any future version.
        if (tag.getInt("SchemaVersion") != SCHEMA_VERSION) {
            throw new IllegalArgumentException("Unsupported realm transfer schema");
        }
        final RealmTransferSavedData data = new RealmTransferSavedData();
        final ListTag values = tag.getList("Channels", Tag.TAG_COMPOUND);
        for (int index = 0; index < values.size(); index++) {
            final CompoundTag channelTag = values.getCompound(index);
            final RealmTransferBinding binding = RealmTransferBinding.load(channelTag)
                    .orElseThrow(() -> new IllegalArgumentException("Invalid realm transfer binding"));
            // Built on the new instance, so its handlers mark the loaded data dirty instead of
            // some other instance.
            final Channel channel = data.new Channel(binding);
            channel.items.deserializeNBT(registries, channelTag.getCompound("Items"));
            channel.fluid.readFromNBT(channelTag.getCompound("Fluid"));
            if (channelTag.contains("OverworldEndpoint")) {
                channel.overworldEndpoint = Endpoint.load(channelTag.getCompound("OverworldEndpoint"));
            }
            if (channelTag.contains("PocketEndpoint")) {
                channel.pocketEndpoint = Endpoint.load(channelTag.getCompound("PocketEndpoint"));
            }
            // putIfAbsent detects a repeated link id after the channel is built, and loading fails
            // with an exception.
            if (data.channels.putIfAbsent(binding.linkId(), channel) != null) {
                throw new IllegalArgumentException("Duplicate realm transfer link");
            }
        }
        return data;
    }
}
