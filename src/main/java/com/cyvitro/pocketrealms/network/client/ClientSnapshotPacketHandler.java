/*
 * Client-side entry points for snapshot traffic. Incoming segments go through one shared transfer
 * assembler and complete snapshots into ClientSnapshotCache. Scenes go straight into
 * ClientMiniatureSceneCache. An invalidation notice triggers a new request only when the cache is
 * behind.
 */
package com.cyvitro.pocketrealms.network.client;

import com.cyvitro.pocketrealms.client.snapshot.ClientMiniatureSceneCache;
import com.cyvitro.pocketrealms.client.snapshot.ClientSnapshotCache;
import com.cyvitro.pocketrealms.network.PocketRealmsNetwork;
import com.cyvitro.pocketrealms.network.packet.ServerboundSnapshotRequestPacket;
import com.cyvitro.pocketrealms.snapshot.network.IncomingSnapshotTransfers;
import com.cyvitro.pocketrealms.snapshot.network.MiniatureSceneSnapshot;
import com.cyvitro.pocketrealms.snapshot.network.SnapshotSegment;

import java.util.UUID;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class ClientSnapshotPacketHandler {
  /**
   * One assembler shared by every display; the first limit works out to 32 * 1024 * 1024 =
   * 33,554,432.
   */
  private static final IncomingSnapshotTransfers TRANSFERS = new IncomingSnapshotTransfers(32 * 1024 * 1024, 4, 15_000L);

  public static void accept(SnapshotSegment segment) {
    // The Optional is present only when this segment completes a snapshot. The result is cached
    // under this segment's header.
    TRANSFERS.accept(segment, System.currentTimeMillis())
        .ifPresent(snapshot -> ClientSnapshotCache.put(segment.header(), snapshot));
  }

  public static void acceptScene(MiniatureSceneSnapshot scene) { ClientMiniatureSceneCache.put(scene); }

  /**
   * Requests only when the cached revision is older. For example, known 3 and notice 5 sends a
   * request carrying 3, while known 5 and notice 5 sends nothing.
   */
  public static void invalidate(UUID displayId, long revision) {
    long known = ClientSnapshotCache.revision(displayId);
    if (known < revision) PocketRealmsNetwork.sendToServer(new ServerboundSnapshotRequestPacket(displayId, known));
  }

  private ClientSnapshotPacketHandler() {}
}
