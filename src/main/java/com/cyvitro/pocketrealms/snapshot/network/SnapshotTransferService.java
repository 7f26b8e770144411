/*
 * Answers a client's request for a miniature display's snapshot. A request passes only if the
 * display record and its snapshot both exist, the player is in the display's dimension within 128
 * blocks of the projector, and the projector block there still carries the same display and realm
 * ids. A passing request first gets a live scene of entities and block entities captured from the
 * pocket dimension. The stored snapshot follows only when its revision is newer than the client's,
 * encoded and sent as segment packets that share one transfer id. notifyRevision separately
 * announces a new revision to every client tracking the projector's chunk.
 */
package com.cyvitro.pocketrealms.snapshot.network;

import com.cyvitro.pocketrealms.network.PocketRealmsNetwork;
import com.cyvitro.pocketrealms.network.packet.ClientboundMiniatureScenePacket;
import com.cyvitro.pocketrealms.network.packet.ClientboundSnapshotInvalidationPacket;
import com.cyvitro.pocketrealms.network.packet.ClientboundSnapshotSegmentPacket;
import com.cyvitro.pocketrealms.network.packet.ServerboundSnapshotRequestPacket;
import com.cyvitro.pocketrealms.realm.PocketRealmDimensions;
import com.cyvitro.pocketrealms.realm.allocation.RealmBounds;
import com.cyvitro.pocketrealms.snapshot.MiniatureDisplayRecord;
import com.cyvitro.pocketrealms.snapshot.MiniatureSnapshot;
import com.cyvitro.pocketrealms.snapshot.SnapshotSavedData;
import com.cyvitro.pocketrealms.snapshot.block.MiniatureProjectorBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.network.PacketDistributor;

/** Authorizes a request, prepares a transfer, and sends it as segments. */
public final class SnapshotTransferService {
    /**
     * Squared so it can be compared directly with distanceToSqr without a square root; a player
     * 100 blocks from the projector gives 10000, which is under 16384 and passes.
     */
    private static final double MAX_REQUEST_DISTANCE_SQUARED = 128.0D * 128.0D;
    /**
     * This 32 MiB ceiling is applied to both the compressed and the uncompressed size.
     */
    private static final int MAX_TRANSFER_BYTES = 32 * 1024 * 1024;

    public static void sendIfAuthorized(
            final ServerPlayer player, final ServerboundSnapshotRequestPacket request
    ) {
        // Without a server there is no saved data or level to look up, so the request is dropped.
        if (player.getServer() == null) {
            return;
        }
        final SnapshotSavedData data = SnapshotSavedData.get(player.getServer());
        final MiniatureDisplayRecord display = data.display(request.displayId()).orElse(null);
        final MiniatureSnapshot snapshot = data.snapshot(request.displayId()).orElse(null);
        // Both lookups use the same display id, and the request needs both the display record and
        // its snapshot.
        if (display == null || snapshot == null) {
            return;
        }
        final ResourceKey<Level> dimension = ResourceKey.create(
                Registries.DIMENSION, display.dimension()
        );
        // Distance is measured to the centre of the projector block, and only after the dimension
        // matches, because positions in different dimensions cannot be compared.
        if (!player.level().dimension().equals(dimension) || player.distanceToSqr(
                display.projectorPosition().getX() + 0.5D,
                display.projectorPosition().getY() + 0.5D,
                display.projectorPosition().getZ() + 0.5D
        ) > MAX_REQUEST_DISTANCE_SQUARED) {
            return;
        }

        final ServerLevel level = player.getServer().getLevel(dimension);
        // The request fails if the projector has been removed, replaced, or now shows a different
        // display or realm than the record says.
        if (level == null || !(level.getBlockEntity(display.projectorPosition())
                instanceof MiniatureProjectorBlockEntity projector) || !display.displayId().equals(
                projector.displayId()
        ) || !display.realmId().equals(projector.realmId())) {
            return;
        }
        // The live scene is sent on every authorized request, before the revision check.
        final ServerLevel pocket = player.getServer().getLevel(PocketRealmDimensions.POCKET_SPACE);
        // If the pocket dimension is not loaded, the live scene is skipped but the revision check
        // still runs.
        if (pocket != null) {
            final MiniatureSceneSnapshot scene = captureLiveScene(
                    pocket, display, projector.showEntities(), projector.showBlockEntities()
            );
            PocketRealmsNetwork.CHANNEL.send(
                    new ClientboundMiniatureScenePacket(scene),
                    PacketDistributor.PLAYER.with(player)
            );
        }
        // A client that already has this revision or a later one gets nothing more; stored 5 with
        // known 5 returns here, while known 4 goes on.
        if (snapshot.revision() <= request.knownRevision()) {
            return;
        }

        // Oversized snapshots are not sent at all.
        final SnapshotTransferCodec.EncodedSnapshot encoded =
                SnapshotTransferCodec.encode(display, snapshot);
        if (encoded.header().compressedBytes() > MAX_TRANSFER_BYTES
                || encoded.header().uncompressedBytes() > MAX_TRANSFER_BYTES) {
            return;
        }
        // Every send draws a fresh random id, so two sends of the same display carry different ids
        // on all their segments.
        final UUID transferId = UUID.randomUUID();
        for (final SnapshotSegment segment : SnapshotTransferCodec.segment(
                encoded, transferId, 24576
        )) {
            PocketRealmsNetwork.CHANNEL.send(
                    new ClientboundSnapshotSegmentPacket(segment),
                    PacketDistributor.PLAYER.with(player)
            );
        }
    }

    /**
     * Captures entities and block entities inside the display's capture bounds and rebases their
     * positions so the bounds' minimum corner is the origin. At most 256 entities and 512 block
     * entities are kept, and each list stays empty when its flag is false.
     */
    static MiniatureSceneSnapshot captureLiveScene(
            final ServerLevel level, final MiniatureDisplayRecord display,
            final boolean includeEntities, final boolean includeBlockEntities
    ) {
        final RealmBounds bounds = display.captureBounds();
        // Bounds hold inclusive block coordinates, so adding one makes the box cover the whole
        // last block: minX 0 and maxX 15 give a box from 0 to 16.
        final AABB box = new AABB(
                bounds.minX(), bounds.minY(), bounds.minZ(),
                bounds.maxX() + 1.0D, bounds.maxY() + 1.0D, bounds.maxZ() + 1.0D
        );
        // floorDiv keeps negative coordinates in the right chunk: x -1 maps to chunk -1, where
        // plain division would give 0.
        final int minChunkX = Math.floorDiv(bounds.minX(), 16);
        final int maxChunkX = Math.floorDiv(bounds.maxX(), 16);
        final int minChunkZ = Math.floorDiv(bounds.minZ(), 16);
        final int maxChunkZ = Math.floorDiv(bounds.maxZ(), 16);
        // Load every chunk covering the bounds before either query runs.
        if (includeEntities || includeBlockEntities) {
            for (int z = minChunkZ; z <= maxChunkZ; z++) {
                for (int x = minChunkX; x <= maxChunkX; x++) {
                    level.getChunk(x, z);
                }
            }
        }
        final List<CompoundTag> entities = new ArrayList<>();
        if (includeEntities) {
            // Lightning bolts are excluded by the query predicate.
            for (final Entity entity
                    : level.getEntities((Entity) null, box, value
                            -> !(value instanceof LightningBolt))) {
                // The cap is checked before adding, so the list never exceeds 256; entities whose
                // save reports false are skipped and do not count toward it.
                if (entities.size() >= 256) {
                    break;
                }
                final CompoundTag tag = new CompoundTag();
                if (!entity.save(tag)) {
                    continue;
                }
                // Riders and inventory contents are removed, so only the entity itself goes into
                // the scene.
                tag.remove("Passengers");
                tag.remove("Inventory");
                tag.remove("EnderItems");
                // Player entities carry their profile name for the client.
                if (entity instanceof ServerPlayer serverPlayer) {
                    tag.putString("PocketRealmsPlayerName", serverPlayer.getGameProfile().getName());
                }
                if (entity instanceof LivingEntity living) {
                    tag.putFloat("PocketRealmsBodyYaw", living.yBodyRot);
                    tag.putFloat("PocketRealmsHeadYaw", living.yHeadRot);
                }
                // Rebasing runs after all extra keys are written and only changes Pos.
                localizeEntity(tag, bounds);
                entities.add(tag);
            }
        }
        final List<CompoundTag> blockEntities = new ArrayList<>();
        if (includeBlockEntities) {
            // The label lets the cap at 512 leave both chunk loops at once.
            search:
            for (int z = minChunkZ; z <= maxChunkZ; z++) {
                for (int x = minChunkX; x <= maxChunkX; x++) {
                    final LevelChunk chunk
                            = level.getChunkSource().getChunkNow(x, z);
                    // getChunkNow returns null for a chunk that is not loaded; such chunks are
                    // skipped.
                    if (chunk == null) {
                        continue;
                    }
                    for (final BlockEntity entity
                            : chunk.getBlockEntities().values()) {
                        final BlockPos position = entity.getBlockPos();
                        // Edge chunks extend past the bounds, so each block entity is filtered by
                        // its own position.
                        if (!bounds.contains(position.getX(), position.getY(), position.getZ())) {
                            continue;
                        }
                        final CompoundTag tag = entity.getUpdateTag(level.registryAccess());
                        // The type id and local position are written after the update tag,
                        // replacing any keys of those names; a block at (105, 64, -3) with minimum
                        // corner (100, 60, -8) stores 5, 4, 5.
                        tag.putString(
                                "id",
                                BuiltInRegistries.BLOCK_ENTITY_TYPE
                                        .getKey(entity.getType()).toString()
                        );
                        final BlockPos local
                                = entity.getBlockPos().offset(-bounds.minX(), -bounds.minY(), -bounds.minZ());
                        tag.putInt("x", local.getX());
                        tag.putInt("y", local.getY());
                        tag.putInt("z", local.getZ());
                        blockEntities.add(tag);
                        // Checked after adding, so the list stops at exactly 512.
                        if (blockEntities.size() >= 512) {
                            break search;
                        }
                    }
                }
            }
        }
        // The scene is stamped with the capturing level's game time.
        return new MiniatureSceneSnapshot(display.displayId(), level.getGameTime(), entities, blockEntities);
    }

    /**
     * Replaces Pos with coordinates relative to the bounds' minimum corner; a tag without exactly
     * three doubles under Pos is left unchanged. Pos (100.5, 65.0, -2.25) with minimum (100, 60,
     * -8) becomes (0.5, 5.0, 5.75).
     */
    private static void localizeEntity(
            final CompoundTag tag, final RealmBounds bounds
    ) {
        final ListTag position = tag.getList("Pos", Tag.TAG_DOUBLE);
        if (position.size() != 3) {
            return;
        }
        final ListTag local = new ListTag();
        local.add(DoubleTag.valueOf(position.getDouble(0) - bounds.minX()));
        local.add(DoubleTag.valueOf(position.getDouble(1) - bounds.minY()));
        local.add(DoubleTag.valueOf(position.getDouble(2) - bounds.minZ()));
        tag.put("Pos", local);
    }

    /**
     * Sends the display id and the record's snapshot revision to players tracking the projector's
     * chunk, so clients holding an older revision can tell theirs is out of date.
     */
    public static void notifyRevision(
            final MinecraftServer server, final MiniatureDisplayRecord display
    ) {
        final ResourceKey<Level> dimension = ResourceKey.create(
                Registries.DIMENSION, display.dimension()
        );
        final ServerLevel level = server.getLevel(dimension);
        // hasChunkAt is checked first so that getChunkAt below does not load the chunk; if it is
        // unloaded nobody is notified.
        if (level == null || !level.hasChunkAt(display.projectorPosition())) {
            return;
        }
        PocketRealmsNetwork.CHANNEL.send(
                new ClientboundSnapshotInvalidationPacket(display.displayId(), display.snapshotRevision()),
                PacketDistributor.TRACKING_CHUNK
                        .with(level.getChunkAt(display.projectorPosition()))
        );
    }

    /**
     * Only static members; no instances.
     */
    private SnapshotTransferService() {
    }
}
