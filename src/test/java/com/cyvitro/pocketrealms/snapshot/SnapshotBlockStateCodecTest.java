/*
 * Encodes a lightning rod state with facing set to east into the text form used by snapshots,
 * checks the exact text, and decodes it back.
 */
package com.cyvitro.pocketrealms.snapshot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightningRodBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

class SnapshotBlockStateCodecTest {
    @Test
    void stateWithPropertiesSurvivesItsText() {
        BlockState rod = Blocks.LIGHTNING_ROD.defaultBlockState().setValue(LightningRodBlock.FACING, Direction.EAST);

        String text = SnapshotBlockStateCodec.encode(rod);

        assertEquals("minecraft:lightning_rod[facing=east]", text);
        // assertSame, not assertEquals: decoding must return the very state instance the block
        // already holds for these property values, not an equal copy.
        assertSame(rod, SnapshotBlockStateCodec.decode(text));
    }
}
