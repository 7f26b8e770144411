// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.nbt;

import java.util.Arrays;

/** Numbers and arrays under their tag type (the stand-in keeps one class for them). */
final class ValueTag implements Tag {
    final byte id;
    final Object value;

    ValueTag(int id, Object value) {
        this.id = (byte) id;
        this.value = value;
    }

    @Override
    public byte getId() {
        return id;
    }

    @Override
    public Tag copy() {
        if (value instanceof int[] ints) return new ValueTag(id, ints.clone());
        if (value instanceof long[] longs) return new ValueTag(id, longs.clone());
        if (value instanceof byte[] bytes) return new ValueTag(id, bytes.clone());
        return this;
    }

    Number number() {
        return value instanceof Number number ? number : 0;
    }

    @Override
    public String getAsString() {
        if (value instanceof int[] ints) return Arrays.toString(ints);
        if (value instanceof long[] longs) return Arrays.toString(longs);
        if (value instanceof byte[] bytes) return Arrays.toString(bytes);
        return String.valueOf(value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ValueTag tag && tag.id == id && Arrays.deepEquals(new Object[] {value}, new Object[] {tag.value});
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(new Object[] {value}) * 31 + id;
    }

    @Override
    public String toString() {
        return getAsString();
    }
}
