/*
 * Adjusts random ticking and fire spread inside pocket-space realms, and returns or performs the
 * vanilla behaviour everywhere else. chunkRate picks how many random ticks a chunk samples.
 * tickBlock and tickFluid then accept or drop each sampled tick so that the accepted rate matches
 * the rate the realm wants, and leaves skip their ticks when leaf decay is off. fireTick replaces
 * the vanilla fire-tick flag with the realm's choice. Every realm lookup goes through
 * PocketRealmSavedData by x and z and is then checked against the realm's build bounds.
 */
package com.cyvitro.pocketrealms.realm.environment;

import com.cyvitro.pocketrealms.creation.RealmCreationOptions;
import com.cyvitro.pocketrealms.creation.RealmDraftConfiguration;
import com.cyvitro.pocketrealms.creation.RealmWorldTypes;
import com.cyvitro.pocketrealms.realm.PocketRealmDimensions;
import com.cyvitro.pocketrealms.realm.allocation.RealmBounds;
import com.cyvitro.pocketrealms.realm.data.PocketRealmRecord;
import com.cyvitro.pocketrealms.realm.data.PocketRealmSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;

public final class RealmTickRules {
    /**
     * The realm is found from the chunk's centre column, at min + 8. The chunk counts as fully
     * inside only if both opposite corners, covering the whole build height, lie in the realm's
     * bounds.
     */
    public static int chunkRate(ServerLevel level, LevelChunk chunk, int vanilla) {
        if (!pocket(level)) {
            return vanilla;
        }
        PocketRealmRecord realm = PocketRealmSavedData.get(level.getServer())
            .getRealmAt(chunk.getPos().getMinBlockX() + 8, chunk.getPos().getMinBlockZ() + 8)
            .orElse(null);
        if (realm == null) {
            return vanilla;
        }
        RealmBounds bounds = realm.buildBounds();
        boolean fullyInside = bounds.contains(
            chunk.getPos().getMinBlockX(), level.getMinBuildHeight(), chunk.getPos().getMinBlockZ()
        ) && bounds.contains(
            chunk.getPos().getMaxBlockX(), level.getMaxBuildHeight() - 1, chunk.getPos().getMaxBlockZ()
        );
        // For example, with a vanilla rate of 3 and a realm that wants 1, a partly covered chunk
        // still samples 3. accept then keeps about 1 in 3 ticks for blocks in the realm, while
        // blocks outside it keep all of them.
        return RealmTickPolicy.sampleRate(vanilla, rate(level, realm), fullyInside);
    }

    /**
     * Runs the random tick itself when it is accepted, so rejected samples simply do nothing.
     */
    public static void tickBlock(
        BlockState state, ServerLevel level, BlockPos pos, RandomSource random, int sampled
    ) {
        PocketRealmRecord realm = realm(level, pos);
        if (!accept(level, realm, sampled, random)) {
            return;
        }
        // The leaf check reads the configuration's selected rules directly rather than the
        // effective set, and in BASIC mode leaves always keep their ticks.
        if (realm != null && (state.getBlock() instanceof LeavesBlock || state.is(BlockTags.LEAVES))
                && !RealmTickPolicy.leaves(realm.configuration().creationMode(),
                realm.configuration().gameplayRules().contains(
                    RealmCreationOptions.GameplayRule.LEAF_DECAY
                ))) {
            return;
        }
        state.randomTick(level, pos, random);
    }

    public static void tickFluid(
        FluidState state, Level level, BlockPos pos, RandomSource random, int sampled
    ) {
        // Ticks in non-server levels skip the check and always run.
        if (level instanceof ServerLevel serverLevel
                && !accept(serverLevel, realm(serverLevel, pos), sampled, random)) {
            return;
        }
        state.randomTick(level, pos, random);
    }

    /**
     * Outside pocket space or outside any realm, the vanilla flag is returned unchanged. In BASIC
     * mode the source level's doFireTick decides; otherwise the realm's FIRE_SPREAD selection
     * decides.
     */
    public static boolean fireTick(boolean vanilla, Level level, BlockPos pos) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return vanilla;
        }
        PocketRealmRecord realm = realm(serverLevel, pos);
        if (realm == null) {
            return vanilla;
        }
        RealmDraftConfiguration config = realm.configuration();
        return RealmTickPolicy.fire(
            config.creationMode(),
            RealmWorldTypes.sourceLevel(serverLevel.getServer(), config.worldDimensionType())
                .getGameRules().getBoolean(GameRules.RULE_DOFIRETICK),
            config.gameplayRules().contains(RealmCreationOptions.GameplayRule.FIRE_SPREAD)
        );
    }

    /**
     * Blocks in pocket space outside every realm use the pocket level's own randomTickSpeed as the
     * desired rate.
     */
    private static boolean accept(
        ServerLevel level, PocketRealmRecord realm, int sampled, RandomSource random
    ) {
        if (!pocket(level)) {
            return true;
        }
        int desired = realm == null
            ? level.getGameRules().getInt(GameRules.RULE_RANDOMTICKING)
            : rate(level, realm);
        // This guard keeps nextInt from being called with a bound that is not positive.
        if (desired <= 0 || sampled <= 0) {
            return false;
        }
        // No random number is drawn when desired >= sampled. For example, with desired 1 and
        // sampled 3, nextInt(3) yields 0 to 2, and only 0 is accepted, so about one tick in three
        // passes.
        return RealmTickPolicy.accept(
            desired, sampled, desired >= sampled ? 0 : random.nextInt(sampled)
        );
    }

    /**
     * In BASIC mode the source level's randomTickSpeed is used, with negative values clamped to 0.
     * Otherwise the rate is 0 unless RANDOM_TICKS is selected, and a source rate of 0 becomes 3.
     */
    private static int rate(ServerLevel level, PocketRealmRecord realm) {
        RealmDraftConfiguration config = realm.configuration();
        return RealmTickPolicy.rate(
            config.creationMode(),
            RealmWorldTypes.sourceLevel(level.getServer(), config.worldDimensionType())
                .getGameRules().getInt(GameRules.RULE_RANDOMTICKING),
            config.gameplayRules().contains(RealmCreationOptions.GameplayRule.RANDOM_TICKS)
        );
    }

    /**
     * The realm is matched by column and then confirmed against its build bounds, just as
     * RealmGameplayRules does.
     */
    private static PocketRealmRecord realm(ServerLevel level, BlockPos pos) {
        if (!pocket(level)) {
            return null;
        }
        PocketRealmRecord realm = PocketRealmSavedData.get(level.getServer())
            .getRealmAt(pos.getX(), pos.getZ())
            .orElse(null);
        return realm != null && realm.buildBounds().contains(pos.getX(), pos.getY(), pos.getZ()) ? realm : null;
    }

    private static boolean pocket(ServerLevel level) {
        return level.dimension().equals(PocketRealmDimensions.POCKET_SPACE);
    }

    private RealmTickRules() {
    }
}
