/*
 * Sends one realm's generation progress to the client: the stage, completed and total chunk
 * counts, a percentage and a failure text. from() builds the packet out of a creation transaction,
 * using its realm id and its progress. Decode checks that both counts are non-negative, that
 * completed does not exceed total, and that the percentage is at most 100 before it builds the
 * packet. Handling passes the packet to the client generation handler on the main thread, on the
 * client dist only.
 */
package com.cyvitro.pocketrealms.network.packet;

import com.cyvitro.pocketrealms.network.client.ClientGenerationPacketHandler;
import com.cyvitro.pocketrealms.realm.generation.RealmCreationTransaction;
import com.cyvitro.pocketrealms.realm.generation.RealmGenerationProgress;
import com.cyvitro.pocketrealms.realm.generation.RealmGenerationStage;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.fml.DistExecutor;

public record ClientboundRealmGenerationProgressPacket(
        UUID realmId,
        RealmGenerationStage stage,
        int completedChunks,
        int totalChunks,
        int percentage,
        String failure
) {
    public static ClientboundRealmGenerationProgressPacket from(RealmCreationTransaction transaction) {
        // progress() is called once, and every value is taken from that one object, so the stage,
        // counts and percentage all come from the same progress.
        RealmGenerationProgress progress = transaction.progress();
        return new ClientboundRealmGenerationProgressPacket(
                transaction.realmId(),
                progress.stage(),
                progress.completedChunks(),
                progress.totalChunks(),
                progress.percentage(),
                progress.failure()
        );
    }

    public static void encode(ClientboundRealmGenerationProgressPacket packet, FriendlyByteBuf buffer) {
        buffer.writeUUID(packet.realmId);
        buffer.writeEnum(packet.stage);
        buffer.writeVarInt(packet.completedChunks);
        buffer.writeVarInt(packet.totalChunks);
        // The percentage goes out as one byte and comes back through readUnsignedByte, so 0 to 255
        // survive the trip, and decode then rejects anything above 100.
        buffer.writeByte(packet.percentage);
        // The failure text is capped at 1024 characters both when writing and when reading.
        buffer.writeUtf(packet.failure, 1024);
    }

    public static ClientboundRealmGenerationProgressPacket decode(FriendlyByteBuf buffer) {
        UUID realmId = buffer.readUUID();
        RealmGenerationStage stage = buffer.readEnum(RealmGenerationStage.class);
        int completed = buffer.readVarInt();
        int total = buffer.readVarInt();
        int percentage = buffer.readUnsignedByte();
        String failure = buffer.readUtf(1024);
        // Worked cases: completed 12 with total 10 throws, and completed 0 with total 0 and
        // percentage 0 passes.
        if (completed < 0 || total < 0 || completed > total || percentage > 100) {
            throw new IllegalArgumentException("Invalid generation progress packet");
        }
        return new ClientboundRealmGenerationProgressPacket(realmId, stage, completed, total, percentage, failure);
    }

    public static void handle(
            ClientboundRealmGenerationProgressPacket packet,
            CustomPayloadEvent.Context context
    ) {
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientGenerationPacketHandler.handle(packet)
        ));
        context.setPacketHandled(true);
    }
}
