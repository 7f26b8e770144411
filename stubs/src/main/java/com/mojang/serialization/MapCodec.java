// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package com.mojang.serialization;

/** A codec of a map-like value; here only an opaque handle the blocks give out. */
public abstract class MapCodec<A> {
    /** A codec that reads nothing and always gives the value. */
    public static <A> MapCodec<A> unit(A value) {
        return new MapCodec<>() {
            @Override
            public String toString() {
                return "MapCodec[unit " + value + "]";
            }
        };
    }
}
