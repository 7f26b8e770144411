package com.cyvitro.pocketrealms.door.management;

import com.cyvitro.pocketrealms.creation.RealmCreationOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

/**
 * The compact constructor rejects invalid values. A realm number must be at least 1, and width and
 * depth must be positive multiples of 16, e.g. 16 or 48 but not 24.
 */
public record RealmReconnectOption(UUID realmId, int realmNumber, RealmCreationOptions.WorldDimensionType worldType,
		int width, int depth, boolean missingPrimary) {
	public static final int PAGE_SIZE = 64;

	public RealmReconnectOption {
		if (realmId == null || realmNumber < 1 || worldType == null || width < 16 || depth < 16
				|| width % 16 != 0 || depth % 16 != 0) {
			throw new IllegalArgumentException("Invalid reconnect option");
		}
	}

	public static void writeList(FriendlyByteBuf buffer, List<RealmReconnectOption> options) {
		// One page at most goes on the wire, matching the bound readList enforces.
		if (options.size() > PAGE_SIZE) {
			throw new IllegalArgumentException("Too many reconnect options");
		}
		buffer.m_130130_(options.size());
		// Field order must match readList exactly.
		for (RealmReconnectOption option : options) {
			buffer.m_130077_(option.realmId());
			buffer.m_130130_(option.realmNumber());
			buffer.m_130068_(option.worldType());
			buffer.m_130130_(option.width());
			buffer.m_130130_(option.depth());
			buffer.writeBoolean(option.missingPrimary());
		}
	}

	public static List<RealmReconnectOption> readList(FriendlyByteBuf buffer) {
		int count = buffer.m_130242_();
		// The count is checked before allocating, so a bad count can't size the list. Bad fields
		// throw from the constructor.
		if (count < 0 || count > PAGE_SIZE) {
			throw new IllegalArgumentException("Invalid reconnect option count");
		}
		List<RealmReconnectOption> options = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			options.add(new RealmReconnectOption(buffer.m_130259_(), buffer.m_130242_(),
					buffer.m_130066_(RealmCreationOptions.WorldDimensionType.class), buffer.m_130242_(),
					buffer.m_130242_(), buffer.readBoolean()));
		}
		// The returned list can't be modified.
		return List.copyOf(options);
	}
}
