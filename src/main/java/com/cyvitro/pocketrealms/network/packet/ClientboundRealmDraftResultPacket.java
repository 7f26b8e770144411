/*
 * Reports the outcome of a realm draft operation to the client: the operation result, the draft's
 * revision and status, an optional configuration, and its validation issues. The compact
 * constructor rejects missing parts and a negative revision, and it trims the issues to
 * MAX_ISSUES. That trim applies both to packets built on the server and to decoded ones. The wire
 * format puts a presence flag before the configuration and a count before the issues, and decode
 * reads them in the same order. Handling runs the client draft handler on the main thread, on the
 * client dist only.
 */
package com.cyvitro.pocketrealms.network.packet;

import com.cyvitro.pocketrealms.creation.RealmDraftConfiguration;
import com.cyvitro.pocketrealms.creation.RealmDraftOperationResult;
import com.cyvitro.pocketrealms.creation.RealmDraftStatus;
import com.cyvitro.pocketrealms.creation.RealmValidationIssue;
import com.cyvitro.pocketrealms.network.client.ClientDraftPacketHandler;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.fml.DistExecutor;

public record ClientboundRealmDraftResultPacket(
        RealmDraftOperationResult result,
        long revision,
        RealmDraftStatus status,
        RealmDraftConfiguration configuration,
        List<RealmValidationIssue> issues
) {
    /**
     * Limit on issues: the constructor trims a longer list to this size when sending, and decode
     * rejects any larger count it receives.
     */
    public static final int MAX_ISSUES = 32;

    public ClientboundRealmDraftResultPacket {
        if (result == null || status == null || issues == null || revision < 0L) {
            throw new IllegalArgumentException("Draft result is incomplete");
        }
        // The trim is silent: a list of 40 issues keeps its first 32. The result is an
        // unmodifiable copy, so later changes to the caller's list do not reach the packet.
        issues = List.copyOf(issues.subList(0, Math.min(issues.size(), MAX_ISSUES)));
    }

    public static void encode(ClientboundRealmDraftResultPacket packet, FriendlyByteBuf buffer) {
        buffer.writeEnum(packet.result);
        buffer.writeVarLong(packet.revision);
        buffer.writeEnum(packet.status);
        // configuration may be null, so a boolean flag goes first, and decode reads it to decide
        // whether to call RealmDraftConfiguration.decode.
        buffer.writeBoolean(packet.configuration != null);
        if (packet.configuration != null) {
            packet.configuration.encode(buffer);
        }
        buffer.writeVarInt(packet.issues.size());
        for (RealmValidationIssue issue : packet.issues) {
            // Codes are limited to 128 characters and messages to 512, and decode reads with the
            // same limits.
            buffer.writeUtf(issue.code(), 128);
            buffer.writeUtf(issue.message(), 512);
        }
    }

    public static ClientboundRealmDraftResultPacket decode(FriendlyByteBuf buffer) {
        RealmDraftOperationResult result = buffer.readEnum(RealmDraftOperationResult.class);
        long revision = buffer.readVarLong();
        RealmDraftStatus status = buffer.readEnum(RealmDraftStatus.class);
        RealmDraftConfiguration configuration = buffer.readBoolean()
                ? RealmDraftConfiguration.decode(buffer)
                : null;
        int count = buffer.readVarInt();
        // The count is checked before the list is sized, so 33 or a negative value throws at once.
        if (count < 0 || count > MAX_ISSUES) {
            throw new IllegalArgumentException("Too many validation issues");
        }
        List<RealmValidationIssue> issues = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Java evaluates arguments left to right, so the code is read before the message, the
            // same order encode writes them.
            issues.add(new RealmValidationIssue(buffer.readUtf(128), buffer.readUtf(512)));
        }
        return new ClientboundRealmDraftResultPacket(
                result,
                revision,
                status,
                configuration,
                issues
        );
    }

    public static void handle(
            ClientboundRealmDraftResultPacket packet,
            CustomPayloadEvent.Context context
    ) {
        // DistExecutor runs the inner supplier only on the client dist, so the client-only handler
        // is referenced only there.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientDraftPacketHandler.handle(packet)
        ));
        context.setPacketHandled(true);
    }
}
