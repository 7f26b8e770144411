// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package com.mojang.blaze3d.vertex;

/**
 * The memory a buffer builder writes into; the stand-in builder keeps its vertices itself, so only the size
 * reserved until close is counted, in place of native memory.
 */
public class ByteBufferBuilder implements AutoCloseable {
    private static long reservedBytes;
    private long capacity;

    public ByteBufferBuilder(int capacity) {
        this.capacity = capacity;
        synchronized (ByteBufferBuilder.class) {
            reservedBytes += capacity;
        }
    }

    @Override
    public void close() {
        synchronized (ByteBufferBuilder.class) {
            reservedBytes -= capacity;
        }
        capacity = 0;
    }

    /** Stand-in only: the bytes reserved by all buffers not yet closed. */
    public static synchronized long reservedByteCount() {
        return reservedBytes;
    }
}
