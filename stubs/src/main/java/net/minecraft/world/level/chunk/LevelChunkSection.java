// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.world.level.chunk;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The 16 x 16 x 16 blocks of a chunk at one height. A section whose blocks all hold one state
 * keeps only that state; otherwise it keeps a palette of the states in use and one palette index
 * per block.
 */
public class LevelChunkSection {
    private static final int SIZE = 4096;

    @Nullable
    private BlockState uniform;
    private List<BlockState> palette;
    private Map<BlockState, Integer> ids;
    private Deque<Integer> freeIds;
    private int[] counts;
    private char[] indices;

    /** A section whose every block holds the state. */
    public LevelChunkSection(BlockState state) {
        this.uniform = state;
    }

    private static int index(int x, int y, int z) {
        return (y << 8) | (z << 4) | x;
    }

    public BlockState getBlockState(int x, int y, int z) {
        return uniform != null ? uniform : palette.get(indices[index(x, y, z)]);
    }

    /** Sets the state at the local coordinates and gives the state that was there. */
    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        if (uniform != null) {
            if (uniform == state) {
                return state;
            }
            expand();
        }
        int index = index(x, y, z);
        int oldId = indices[index];
        BlockState old = palette.get(oldId);
        if (old == state) {
            return old;
        }
        int newId = idFor(state);
        indices[index] = (char) newId;
        counts[newId]++;
        if (--counts[oldId] == 0) {
            ids.remove(old);
            palette.set(oldId, null);
            freeIds.push(oldId);
        }
        if (counts[newId] == SIZE) {
            collapse(state);
        }
        return old;
    }

    /** True when a state in the section, or its fluid, takes random ticks. */
    public boolean isRandomlyTicking() {
        for (BlockState state : uniform != null ? List.of(uniform) : palette) {
            if (state != null && (state.isRandomlyTicking() || state.getFluidState().isRandomlyTicking())) {
                return true;
            }
        }
        return false;
    }

    /** True when every block of the section is air. */
    public boolean hasOnlyAir() {
        return uniform != null && uniform.isAir();
    }

    /** The state every block holds, or null when the blocks differ. */
    @Nullable
    public BlockState getUniformState() {
        return uniform;
    }

    private void expand() {
        palette = new ArrayList<>();
        palette.add(uniform);
        ids = new IdentityHashMap<>();
        ids.put(uniform, 0);
        freeIds = new ArrayDeque<>();
        counts = new int[4];
        counts[0] = SIZE;
        indices = new char[SIZE];
        uniform = null;
    }

    private void collapse(BlockState state) {
        uniform = state;
        palette = null;
        ids = null;
        freeIds = null;
        counts = null;
        indices = null;
    }

    private int idFor(BlockState state) {
        Integer id = ids.get(state);
        if (id != null) {
            return id;
        }
        int fresh;
        if (!freeIds.isEmpty()) {
            fresh = freeIds.pop();
            palette.set(fresh, state);
        } else {
            fresh = palette.size();
            palette.add(state);
            if (fresh >= counts.length) {
                counts = Arrays.copyOf(counts, counts.length * 2);
            }
        }
        ids.put(state, fresh);
        return fresh;
    }
}
