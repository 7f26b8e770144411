/*
 * Holds the registry keys for the pocket realm dimension and its dimension type.
 */
package com.cyvitro.pocketrealms.realm;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

/** Dimension keys of the pocket realm space. */
public final class PocketRealmDimensions {
    /**
     * Both keys share this one id because a level key and a dimension type key live in separate
     * registries.
     */
    public static final ResourceLocation POCKET_SPACE_ID =
            ResourceLocation.fromNamespaceAndPath("pocketrealms", "pocket_space");
    public static final ResourceKey<Level> POCKET_SPACE =
            ResourceKey.create(Registries.DIMENSION, POCKET_SPACE_ID);
    public static final ResourceKey<DimensionType> POCKET_SPACE_TYPE =
            ResourceKey.create(Registries.DIMENSION_TYPE, POCKET_SPACE_ID);

    private PocketRealmDimensions() {
    }
}
