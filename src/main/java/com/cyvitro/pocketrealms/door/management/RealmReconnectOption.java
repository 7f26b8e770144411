/*
 * One realm row of the reconnect menu, plus the buffer codec for a page of rows. The compact
 * constructor validates every row, so readList rejects malformed incoming data as it builds each
 * option.
 */
package com.cyvitro.pocketrealms.door.management;

import com.cyvitro.pocketrealms.creation.RealmCreationOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

public record RealmReconnectOption(UUID realmId, int realmNumber, RealmCreationOptions.WorldDimensionType worldType,
		int width, int depth, boolean missingPrimary) {
	/**
	 * Upper bound on rows per page. open slices to this size, and both writeList and readList
	 * enforce it.
	 */
	public static final int PAGE_SIZE = 64;

	public RealmReconnectOption {
		// realmNumber is one-based, and width and depth must be positive multiples of 16. For
		// example, 48 passes, while 40 or 0 throws.
		if (realmId == null || realmNumber < 1 || worldType == null || width < 16 || depth < 16
				|| width % 16 != 0 || depth % 16 != 0) {
			throw new IllegalArgumentException("Invalid reconnect option");
		}
	}

	public static void writeList(FriendlyByteBuf buffer, List<RealmReconnectOption> options) {
		if (options.size() > PAGE_SIZE) {
			throw new IllegalArgumentException("Too many reconnect options");
		}
		// Fields are written in the same order that readList reads them back.
		buffer.writeVarInt(options.size());
		for (RealmReconnectOption option : options) {
			buffer.writeUUID(option.realmId());
			buffer.writeVarInt(option.realmNumber());
			buffer.writeEnum(option.worldType());
			buffer.writeVarInt(option.width());
			buffer.writeVarInt(option.depth());
			buffer.writeBoolean(option.missingPrimary());
		}
	}

	public static List<RealmReconnectOption> readList(FriendlyByteBuf buffer) {
		int count = buffer.readVarInt();
		// The count is bounded before the list is allocated, so a corrupt value cannot size the
		// ArrayList.
		if (count < 0 || count > PAGE_SIZE) {
			throw new IllegalArgumentException("Invalid reconnect option count");
		}
		List<RealmReconnectOption> options = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			// Java evaluates constructor arguments left to right, so these reads follow the write
			// order in writeList.
			options.add(new RealmReconnectOption(buffer.readUUID(), buffer.readVarInt(),
					buffer.readEnum(RealmCreationOptions.WorldDimensionType.class), buffer.readVarInt(),
					buffer.readVarInt(), buffer.readBoolean()));
		}
		// Returns an unmodifiable copy of the decoded options.
		return List.copyOf(options);
	}
}
