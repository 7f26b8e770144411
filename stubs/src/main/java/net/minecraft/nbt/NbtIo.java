// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** A plain binary form of the tag types: a type byte, then the value; compounds as named entries ending in TAG_END. */
public final class NbtIo {
    private NbtIo() {}

    /** Writes the tag GZIP-compressed to the file, through a temporary file so a crash leaves the old one. */
    public static void writeCompressed(CompoundTag tag, java.nio.file.Path file) throws IOException {
        // This stub creates missing parent folders and writes through a temporary file, unlike
        // Minecraft's writeCompressed, which opens the target file itself.
        java.nio.file.Files.createDirectories(file.toAbsolutePath().getParent());
        java.nio.file.Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        try (java.io.DataOutputStream output = new java.io.DataOutputStream(new java.io.BufferedOutputStream(
                new java.util.zip.GZIPOutputStream(java.nio.file.Files.newOutputStream(temporary))))) {
            write(tag, output);
        }
        java.nio.file.Files.move(temporary, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                java.nio.file.StandardCopyOption.ATOMIC_MOVE);
    }

    /** Reads a tag that writeCompressed wrote. */
    public static CompoundTag readCompressed(java.nio.file.Path file) throws IOException {
        try (java.io.DataInputStream input = new java.io.DataInputStream(new java.io.BufferedInputStream(
                new java.util.zip.GZIPInputStream(java.nio.file.Files.newInputStream(file))))) {
            return read(input);
        }
    }

    /**
     * This stub writes only the root compound's payload, with no leading type byte and empty name,
     * and read expects the same form. Minecraft's NbtIo writes and expects both, so data written
     * by one side is not read correctly by the other.
     */
    public static void write(CompoundTag tag, DataOutput output) throws IOException {
        writePayload(tag, output);
    }

    public static CompoundTag read(DataInput input) throws IOException {
        return (CompoundTag) readPayload(Tag.TAG_COMPOUND, input, 0);
    }

    private static void writePayload(Tag tag, DataOutput output) throws IOException {
        if (tag instanceof CompoundTag compound) {
            for (String key : compound.getAllKeys()) {
                Tag value = compound.get(key);
                output.writeByte(value.getId());
                output.writeUTF(key);
                writePayload(value, output);
            }
            output.writeByte(Tag.TAG_END);
        } else if (tag instanceof ListTag list) {
            output.writeByte(list.getElementType());
            output.writeInt(list.size());
            for (Tag value : list) writePayload(value, output);
        } else if (tag instanceof StringTag string) {
            output.writeUTF(string.getAsString());
        } else if (tag instanceof DoubleTag number) {
            output.writeDouble(number.getAsDouble());
        } else if (tag instanceof ValueTag value) {
            switch (value.id) {
                case Tag.TAG_BYTE -> output.writeByte(value.number().byteValue());
                case Tag.TAG_SHORT -> output.writeShort(value.number().shortValue());
                case Tag.TAG_INT -> output.writeInt(value.number().intValue());
                case Tag.TAG_LONG -> output.writeLong(value.number().longValue());
                case Tag.TAG_FLOAT -> output.writeFloat(value.number().floatValue());
                case Tag.TAG_BYTE_ARRAY -> {
                    byte[] bytes = (byte[]) value.value;
                    output.writeInt(bytes.length);
                    output.write(bytes);
                }
                case Tag.TAG_INT_ARRAY -> {
                    int[] ints = (int[]) value.value;
                    output.writeInt(ints.length);
                    for (int i : ints) output.writeInt(i);
                }
                case Tag.TAG_LONG_ARRAY -> {
                    long[] longs = (long[]) value.value;
                    output.writeInt(longs.length);
                    for (long l : longs) output.writeLong(l);
                }
                default -> throw new IOException("Unknown tag type " + value.id);
            }
        } else {
            throw new IOException("Unknown tag " + tag);
        }
    }

    private static Tag readPayload(int type, DataInput input, int depth) throws IOException {
        if (depth > 512) throw new IOException("Tag nested too deeply");
        switch (type) {
            case Tag.TAG_COMPOUND -> {
                CompoundTag compound = new CompoundTag();
                for (int id = input.readByte(); id != Tag.TAG_END; id = input.readByte()) {
                    String key = input.readUTF();
                    compound.put(key, readPayload(id, input, depth + 1));
                }
                return compound;
            }
            case Tag.TAG_LIST -> {
                int elementType = input.readByte();
                int size = input.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) list.add(readPayload(elementType, input, depth + 1));
                return list;
            }
            case Tag.TAG_STRING -> { return StringTag.valueOf(input.readUTF()); }
            case Tag.TAG_DOUBLE -> { return DoubleTag.valueOf(input.readDouble()); }
            case Tag.TAG_BYTE -> { return new ValueTag(type, input.readByte()); }
            case Tag.TAG_SHORT -> { return new ValueTag(type, input.readShort()); }
            case Tag.TAG_INT -> { return new ValueTag(type, input.readInt()); }
            case Tag.TAG_LONG -> { return new ValueTag(type, input.readLong()); }
            case Tag.TAG_FLOAT -> { return new ValueTag(type, input.readFloat()); }
            case Tag.TAG_BYTE_ARRAY -> {
                byte[] bytes = new byte[input.readInt()];
                input.readFully(bytes);
                return new ValueTag(type, bytes);
            }
            case Tag.TAG_INT_ARRAY -> {
                int[] ints = new int[input.readInt()];
                for (int i = 0; i < ints.length; i++) ints[i] = input.readInt();
                return new ValueTag(type, ints);
            }
            case Tag.TAG_LONG_ARRAY -> {
                long[] longs = new long[input.readInt()];
                for (int i = 0; i < longs.length; i++) longs[i] = input.readLong();
                return new ValueTag(type, longs);
            }
            default -> throw new IOException("Unknown tag type " + type);
        }
    }
}
