// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package com.mojang.datafixers.types;

/** A data-fixer type; block entity builders take one and may be given none. */
public abstract class Type<A> {
}
