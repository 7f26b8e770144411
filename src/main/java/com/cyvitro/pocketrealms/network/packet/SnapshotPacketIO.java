/*
 * Writes and reads the snapshot header in one fixed byte layout, so every packet that carries a
 * header encodes it the same way.
 */
package com.cyvitro.pocketrealms.network.packet;

import com.cyvitro.pocketrealms.snapshot.SnapshotSamplingMode;
import com.cyvitro.pocketrealms.snapshot.network.SnapshotHeader;

import net.minecraft.network.FriendlyByteBuf;

final class SnapshotPacketIO {
    /**
     * The revision, format version, counts, scales and sizes use variable-length encoding. The
     * bounds hash and checksum use fixed four-byte ints, and the sampling mode is written as its
     * ordinal.
     */
    static void writeHeader(FriendlyByteBuf buffer, SnapshotHeader header) {
        buffer.writeUUID(header.realmId()); buffer.writeUUID(header.displayId()); buffer.writeVarLong(header.revision());
        buffer.writeVarInt(header.formatVersion()); buffer.writeVarInt(header.cellCountX()); buffer.writeVarInt(header.cellCountY()); buffer.writeVarInt(header.cellCountZ());
        buffer.writeVarInt(header.horizontalScale()); buffer.writeVarInt(header.verticalScale()); buffer.writeEnum(header.samplingMode());
        buffer.writeInt(header.captureBoundsHash()); buffer.writeVarInt(header.uncompressedBytes()); buffer.writeVarInt(header.compressedBytes()); buffer.writeInt(header.checksum());
    }
    /**
     * Arguments are passed by position, so this read order must match both writeHeader and the
     * component order of SnapshotHeader.
     */
    static SnapshotHeader readHeader(FriendlyByteBuf buffer) {
        return new SnapshotHeader(buffer.readUUID(), buffer.readUUID(), buffer.readVarLong(), buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(),
            buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(), buffer.readEnum(SnapshotSamplingMode.class), buffer.readInt(),
            buffer.readVarInt(), buffer.readVarInt(), buffer.readInt());
    }
    private SnapshotPacketIO() { }
}
