// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** An ordered list of tags of one type. */
public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> values = new ArrayList<>();

    @Override public Tag get(int index) { return values.get(index); }
    @Override public int size() { return values.size(); }
    /**
     * In this stub, set and add take a tag of any type, unlike Minecraft, which throws an
     * UnsupportedOperationException when the tag's type differs from the list's.
     */
    @Override public Tag set(int index, Tag tag) { return values.set(index, tag); }
    @Override public void add(int index, Tag tag) { values.add(index, tag); }
    @Override public Tag remove(int index) { return values.remove(index); }

    public byte getElementType() {
        return values.isEmpty() ? TAG_END : values.get(0).getId();
    }

    public CompoundTag getCompound(int index) {
        return index >= 0 && index < values.size() && values.get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public String getString(int index) {
        return index >= 0 && index < values.size() && values.get(index) instanceof StringTag tag ? tag.getAsString() : "";
    }

    public double getDouble(int index) {
        return index >= 0 && index < values.size() && values.get(index) instanceof DoubleTag tag ? tag.getAsDouble() : 0.0D;
    }

    @Override public byte getId() { return TAG_LIST; }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag tag : values) copy.values.add(tag.copy());
        return copy;
    }

    @Override public String getAsString() { return values.toString(); }
}
