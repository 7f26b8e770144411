/*
 * Lets a player bind an unbound realm door, placed outside pocket space, to a realm they may
 * manage. options builds the sorted candidate list. open pages it into a reconnect menu, sending
 * the same page data to the client through the buffer. reconnect rechecks the door and the realm
 * before rewriting the door's binding and the saved registries. Door state is held both in the
 * block entity binding and in RealmDoorSavedData, and usableDoor requires the two to agree.
 * missingPrimary decides whether the door becomes the realm's primary or a secondary entrance.
 */
package com.cyvitro.pocketrealms.door.management;

import com.cyvitro.pocketrealms.door.RealmDoorRegistryState;
import com.cyvitro.pocketrealms.door.RealmDoorRole;
import com.cyvitro.pocketrealms.door.RealmDoorState;
import com.cyvitro.pocketrealms.door.binding.RealmDoorBinding;
import com.cyvitro.pocketrealms.door.binding.RealmDoorRecord;
import com.cyvitro.pocketrealms.door.binding.RealmDoorSavedData;
import com.cyvitro.pocketrealms.door.entity.RealmDoorBlockEntity;
import com.cyvitro.pocketrealms.menu.RealmDoorReconnectMenu;
import com.cyvitro.pocketrealms.permission.DoorAccessRule;
import com.cyvitro.pocketrealms.permission.RealmAction;
import com.cyvitro.pocketrealms.realm.PocketRealmDimensions;
import com.cyvitro.pocketrealms.realm.data.PocketRealmRecord;
import com.cyvitro.pocketrealms.realm.data.PocketRealmSavedData;
import com.cyvitro.pocketrealms.realm.generation.RealmGenerationSavedData;
import com.cyvitro.pocketrealms.realm.lifecycle.RealmLifecycleState;
import com.cyvitro.pocketrealms.registry.ModBlocks;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.LevelChunk;

public final class RealmDoorReconnectService {
	private RealmDoorReconnectService() {
	}

	/**
	 * A realm qualifies only if it exists, has arrival data, is READY, ACTIVE or DORMANT, and
	 * grants MANAGE_DOORS to the actor. Permission level 2 is passed as the operator flag.
	 */
	static boolean eligible(PocketRealmRecord realm, UUID actor, boolean operator) {
		if (realm == null || realm.arrivalData().isEmpty()) {
			return false;
		}
		RealmLifecycleState state = realm.lifecycleState();
		return (state == RealmLifecycleState.READY || state == RealmLifecycleState.ACTIVE
				|| state == RealmLifecycleState.DORMANT)
				&& realm.permissions().allows(actor, RealmAction.MANAGE_DOORS, null, operator, false, false, false);
	}

	public static List<RealmReconnectOption> options(ServerPlayer actor) {
		// Players standing in pocket space get no choices, matching usableDoor's rejection of
		// doors in that dimension.
		if (actor.serverLevel().dimension().equals(PocketRealmDimensions.POCKET_SPACE)) {
			return List.of();
		}
		return PocketRealmSavedData.get(actor.server).realms().stream()
				.filter(realm -> eligible(realm, actor.getUUID(), actor.hasPermissions(2)))
				.sorted(Comparator.<PocketRealmRecord>comparingInt(realm -> realm.ownerId().equals(actor.getUUID()) ? 0 : 1)
						.thenComparingInt(PocketRealmRecord::allocationIndex).thenComparing(PocketRealmRecord::realmId))
				.map(realm -> new RealmReconnectOption(realm.realmId(), realm.allocationIndex() + 1,
						realm.configuration().worldDimensionType(), realm.buildBounds().width(),
						realm.buildBounds().depth(), missingPrimary(actor.server, realm)))
				.toList();
	}

	public static void open(ServerPlayer actor, RealmDoorBlockEntity door, int requestedPage) {
		if (!usableDoor(actor, door)) {
			actor.displayClientMessage(Component.translatable("message.pocketrealms.management.denied"), true);
			return;
		}
		List<RealmReconnectOption> all = options(actor);
		// Ceiling division with a floor of one page. For example, 130 options give (130 + 63) / 64
		// = 3 pages, and 0 options still give 1 page.
		int pages = Math.max(1, (all.size() + RealmReconnectOption.PAGE_SIZE - 1) / RealmReconnectOption.PAGE_SIZE);
		// Clamps any requested page into range. With 3 pages, a request for 5 becomes 2 and a
		// request for -1 becomes 0.
		int page = Math.max(0, Math.min(requestedPage, pages - 1));
		// The slice never exceeds PAGE_SIZE, which writeList requires. For page 2 of 130 options
		// it covers indices 128 to 129, and for an empty list it is subList(0, 0).
		List<RealmReconnectOption> choices = all.subList(page * RealmReconnectOption.PAGE_SIZE,
				Math.min(all.size(), (page + 1) * RealmReconnectOption.PAGE_SIZE));
		BlockPos position = door.getBlockPos();
		UUID doorId = door.binding().doorId();
		// The server menu is built from the same captured values that are written to the buffer.
		// The client must read position, door id, page, page count and list in exactly this order.
		actor.openMenu(new SimpleMenuProvider((id, inventory, ignored) -> new RealmDoorReconnectMenu(id,
				inventory, position, doorId, page, pages, choices), Component.translatable("menu.pocketrealms.door_reconnect")),
				buffer -> {
					buffer.writeBlockPos(position);
					buffer.writeUUID(doorId);
					buffer.writeVarInt(page);
					buffer.writeVarInt(pages);
					RealmReconnectOption.writeList(buffer, choices);
				});
	}

	/**
	 * Returns the result of the first failing check. The door is checked before the realm, and the
	 * binding is only changed once all checks pass.
	 */
	public static RealmManagementResult reconnect(ServerPlayer actor, UUID realmId, RealmDoorBlockEntity door) {
		if (!usableDoor(actor, door)) {
			return RealmManagementResult.INVALID_DOOR;
		}
		PocketRealmSavedData realms = PocketRealmSavedData.get(actor.server);
		PocketRealmRecord realm = realms.getRealm(realmId).orElse(null);
		if (realm == null) {
			return RealmManagementResult.REALM_NOT_FOUND;
		}
		// Permission is tested on its own before eligible, which repeats it, so a denied actor
		// gets ACCESS_DENIED rather than REALM_UNAVAILABLE.
		if (!realm.permissions().allows(actor.getUUID(), RealmAction.MANAGE_DOORS, null, actor.hasPermissions(2),
				false, false, false)) {
			return RealmManagementResult.ACCESS_DENIED;
		}
		if (!eligible(realm, actor.getUUID(), actor.hasPermissions(2))) {
			return RealmManagementResult.REALM_UNAVAILABLE;
		}
		// If the realm has no confirmed primary door, this door becomes primary and inherits the
		// old primary's door rule. That rule may be null when no primary id or no stored rule
		// exists. Otherwise the door gets a private rule as a secondary entrance.
		boolean primary = missingPrimary(actor.server, realm);
		DoorAccessRule rule = primary ? realm.primaryDoorId().map(realm.permissions().doorRules()::get).orElse(null)
				: DoorAccessRule.privateDoor();
		RealmDoorBinding previous = door.binding();
		// The door id and settings are kept and the binding revision is bumped, for example from 3
		// to 4, so the new binding differs from the one stored before.
		RealmDoorBinding bound = new RealmDoorBinding(previous.doorId(), realmId, realm.ownerId(), RealmDoorState.READY,
				primary ? RealmDoorRole.PRIMARY_ENTRANCE : RealmDoorRole.SECONDARY_ENTRANCE, previous.settings(),
				previous.bindingRevision() + 1L);
		// The binding is set before registration and rolled back to the previous one if
		// registerPlaced refuses, leaving the door unchanged on failure.
		door.setBinding(bound);
		if (!RealmDoorSavedData.get(actor.server).registerPlaced(actor.serverLevel(), door.getBlockPos(),
				door.getBlockState().getValue(DoorBlock.FACING), bound)) {
			door.setBinding(previous);
			return RealmManagementResult.INVALID_DOOR;
		}
		if (rule != null) {
			realm.permissions().setDoorRule(bound.doorId(), rule);
		}
		if (primary) {
			// The old primary record is marked missing at the current game time, but only if it
			// still belongs to this realm.
			realm.primaryDoorId().flatMap(id -> RealmDoorSavedData.get(actor.server).getDoor(id))
					.filter(record -> realmId.equals(record.realmId())).ifPresent(record -> RealmDoorSavedData.get(
							actor.server).markMissing(record.doorId(), actor.serverLevel().getGameTime()));
		}
		// The realm's door list is updated last, followed by permissionsChanged, after the new
		// door rule has been stored.
		realms.addDoor(realmId, bound.doorId(), primary);
		realms.permissionsChanged(realmId);
		return RealmManagementResult.SUCCESS;
	}

	private static boolean usableDoor(ServerPlayer actor, RealmDoorBlockEntity door) {
		ServerLevel level = actor.serverLevel();
		if (door == null || door.getLevel() != level || level.dimension().equals(PocketRealmDimensions.POCKET_SPACE)) {
			return false;
		}
		BlockPos position = door.getBlockPos();
		// The actor must be within 8 blocks of the block centre (64 is the squared distance), the
		// chunk must be loaded, and the level's block entity at that position must be this same
		// instance.
		if (actor.distanceToSqr(position.getX() + 0.5D, position.getY() + 0.5D, position.getZ() + 0.5D) > 64.0D
				|| !level.hasChunkAt(position) || level.getBlockEntity(position) != door || !completeDoor(door)) {
			return false;
		}
		RealmDoorBinding binding = door.binding();
		// Only an unbound door in UNBOUND state qualifies, and only if it has no owner or is owned
		// by the actor.
		if (binding.isBound() || binding.state() != RealmDoorState.UNBOUND
				|| binding.ownerId() != null && !binding.ownerId().equals(actor.getUUID())) {
			return false;
		}
		// A door still tracked by generation data is refused, even if its binding looks unbound.
		if (RealmGenerationSavedData.get(actor.server).getByDoor(binding.doorId()).isPresent()) {
			return false;
		}
		RealmDoorRecord record = RealmDoorSavedData.get(actor.server).getDoor(binding.doorId()).orElse(null);
		// The saved record must describe exactly this door: placed, with no realm, the same
		// binding revision and owner, and the same dimension and lower position.
		return record != null && record.registryState() == RealmDoorRegistryState.PLACED && record.realmId() == null
				&& record.bindingRevision() == binding.bindingRevision()
				&& Objects.equals(record.ownerId(), binding.ownerId()) && level.dimension().equals(record.dimension())
				&& position.equals(record.lowerPosition());
	}

	/**
	 * Accepts only the lower half of a realm door with a realm door upper half directly above it
	 * facing the same way.
	 */
	private static boolean completeDoor(RealmDoorBlockEntity door) {
		BlockState state = door.getBlockState();
		if (!state.is(ModBlocks.REALM_DOOR.get()) || state.getValue(DoorBlock.HALF) != DoubleBlockHalf.LOWER) {
			return false;
		}
		BlockState upper = door.getLevel().getBlockState(door.getBlockPos().above());
		return upper.is(ModBlocks.REALM_DOOR.get()) && upper.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER
				&& upper.getValue(DoorBlock.FACING) == state.getValue(DoorBlock.FACING);
	}

	/**
	 * Returns true whenever the stored primary cannot be confirmed. That covers no record, a
	 * record tied to another realm, a record that is not placed, incomplete location data, a
	 * record in pocket space, or a role that cannot enter the realm.
	 */
	static boolean missingPrimary(MinecraftServer server, PocketRealmRecord realm) {
		RealmDoorRecord record = realm.primaryDoorId().flatMap(id -> RealmDoorSavedData.get(server).getDoor(id))
				.orElse(null);
		if (record == null || !realm.realmId().equals(record.realmId())
				|| record.registryState() != RealmDoorRegistryState.PLACED || record.dimension() == null
				|| record.lowerPosition() == null || record.facing() == null
				|| record.dimension().equals(PocketRealmDimensions.POCKET_SPACE) || !record.role().mayEnterRealm()) {
			return true;
		}
		ServerLevel level = server.getLevel(record.dimension());
		if (level == null) {
			return true;
		}
		// Chunk coordinates come from a shift by 4, so x = -17 gives chunk -2. getChunkNow only
		// returns chunks that are already loaded and does not load them.
		LevelChunk chunk = level.getChunkSource().getChunkNow(record.lowerPosition().getX() >> 4,
				record.lowerPosition().getZ() >> 4);
		// An unloaded chunk can't be inspected, so the primary door is assumed to still be there
		if (chunk == null) {
			return false;
		}
		// A loaded primary must still be a complete realm door whose binding has the same door id
		// and realm and is READY. Any mismatch counts as missing.
		return !(level.getBlockEntity(record.lowerPosition()) instanceof RealmDoorBlockEntity door) || !door.binding().doorId()
				.equals(record.doorId()) || !realm.realmId().equals(door.binding().realmId())
				|| door.binding().state() != RealmDoorState.READY || !completeDoor(door);
	}
}
