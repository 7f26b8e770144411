/*
 * Carries a miniature scene snapshot from server to client: a display id, a game time, and two NBT
 * compound lists holding entities and block entities. On send, both lists are packed into one
 * compound root under "Entities" and "BlockEntities". On receipt, that root is split back into
 * capped, unmodifiable lists, and the rebuilt snapshot is handed to the client snapshot handler on
 * the main thread. The write order in encode must match the read order in decode.
 */
package com.cyvitro.pocketrealms.network.packet;

import com.cyvitro.pocketrealms.network.client.ClientSnapshotPacketHandler;
import com.cyvitro.pocketrealms.snapshot.network.MiniatureSceneSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.event.network.CustomPayloadEvent;

public record ClientboundMiniatureScenePacket(MiniatureSceneSnapshot scene) {
    public static void encode(ClientboundMiniatureScenePacket packet, FriendlyByteBuf buffer) {
        buffer.writeUUID(packet.scene.displayId());
        buffer.writeVarLong(packet.scene.gameTime());
        // Both lists travel inside a single NBT root, so decode finds them again by key rather
        // than by position.
        buffer.writeNbt(writeLists("Entities", packet.scene.entities(), "BlockEntities", packet.scene.blockEntities()));
    }

    public static ClientboundMiniatureScenePacket decode(FriendlyByteBuf buffer) {
        UUID displayId = buffer.readUUID();
        long gameTime = buffer.readVarLong();
        CompoundTag root = buffer.readNbt();
        // A null root means the buffer held no NBT payload, so decoding fails instead of building
        // a scene with no lists.
        if (root == null) {
            throw new IllegalArgumentException("Missing miniature scene payload");
        }
        return new ClientboundMiniatureScenePacket(new MiniatureSceneSnapshot(
                displayId,
                gameTime,
                readList(root, "Entities", 256),
                readList(root, "BlockEntities", 512)
        ));
    }

    public static void handle(ClientboundMiniatureScenePacket packet, CustomPayloadEvent.Context context) {
        // enqueueWork moves the handler call onto the main game thread instead of the network
        // thread.
        context.enqueueWork(() -> ClientSnapshotPacketHandler.acceptScene(packet.scene));
        context.setPacketHandled(true);
    }

    private static CompoundTag writeLists(
            String firstName,
            List<CompoundTag> first,
            String secondName,
            List<CompoundTag> second
    ) {
        CompoundTag root = new CompoundTag();
        ListTag firstList = new ListTag();
        // Each tag is copied, so the encoded root holds its own tag objects rather than the ones
        // in the snapshot's lists.
        first.forEach(tag -> firstList.add(tag.copy()));
        root.put(firstName, firstList);
        ListTag secondList = new ListTag();
        second.forEach(tag -> secondList.add(tag.copy()));
        root.put(secondName, secondList);
        return root;
    }

    private static List<CompoundTag> readList(CompoundTag root, String name, int maximum) {
        // With TAG_COMPOUND, getList gives an empty list when the key is missing or holds another
        // tag type, so such a list decodes as empty rather than failing.
        ListTag encoded = root.getList(name, Tag.TAG_COMPOUND);
        if (encoded.size() > maximum) {
            throw new IllegalArgumentException("Miniature scene entry limit exceeded");
        }
        List<CompoundTag> result = new ArrayList<>(encoded.size());
        for (int i = 0; i < encoded.size(); i++) {
            result.add(encoded.getCompound(i).copy());
        }
        // List.copyOf returns an unmodifiable list, so the snapshot's lists cannot be changed
        // after decoding.
        return List.copyOf(result);
    }
}
