/*
 * Places one chosen structure inside a realm's build bounds. place first rejects a structure whose
 * listed biomes miss the realm's configured biomes, then tries up to 24 candidate chunks, taken
 * either from RealmStructurePlan's planned chunks or from seeded random picks. At each candidate
 * it generates a start and stops at the first one that fits wholly inside the bounds without
 * touching an existing structure. placeStart loads a chunk halo around that start and hands
 * writeStart to RealmGenerationChunks.place, which records the start on its origin chunk,
 * references it from every covered chunk and builds it chunk by chunk; if nothing fits, a log line
 * is the only result.
 */
package com.cyvitro.pocketrealms.realm.generation;

import com.cyvitro.pocketrealms.PocketRealmsMod;
import com.cyvitro.pocketrealms.creation.RealmDraftConfiguration;
import com.cyvitro.pocketrealms.realm.allocation.RealmBounds;
import com.cyvitro.pocketrealms.realm.data.PocketRealmRecord;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Picks candidate chunks for a structure, checks biome, bounds and overlap eligibility, and places
 * accepted results through Minecraft's structure pipeline.
 */
public final class RealmStructureGenerator {
    /**
     * Upper limit on candidates tried per call in both paths; the random path generates exactly
     * this many.
     */
    private static final int MAX_POSITION_ATTEMPTS = 24;
    /**
     * Block distance kept from each edge when picking random candidates, cut to a quarter of the
     * width or depth for small realms.
     */
    private static final int EDGE_INSET = 48;

    private RealmStructureGenerator() {}

    /**
     * Public entry that always uses the planned candidates; selectionIndex gives repeated
     * selections of the same structure different seeds.
     */
    public static void place(
            ServerLevel level,
            PocketRealmRecord realm,
            ResourceLocation structureId,
            int selectionIndex) {
        place(level, realm, structureId, selectionIndex, true);
    }

    static void place(
            ServerLevel level,
            PocketRealmRecord realm,
            ResourceLocation structureId,
            int selectionIndex,
            boolean nativePlacement) {
        Registry<Structure> structures = level.m_9598_().m_175515_(Registries.f_256944_);
        // A structure id missing from the registry fails the call instead of being skipped.
        Structure structure = structures.m_6612_(structureId)
                .orElseThrow(() -> new IllegalStateException("Selected realm structure is unavailable: " + structureId));
        RealmDraftConfiguration configuration = realm.configuration();
        // Cheap biome gate: if no biome the structure lists has a key among the realm's configured
        // biomes, the generation predicate below could never pass, so the method logs and returns
        // before touching any chunk.
        if (structure.m_226559_().m_203614_().noneMatch(biome -> biome.m_203543_()
                .map(key -> configuration.biomes().contains(key.m_135782_()))
                .orElse(false))) {
            noPlacement(realm, structureId);
            return;
        }
        // Starts are evaluated against a placement generator built from the realm's configuration
        // and bounds, with a random state derived from the realm's terrain seed.
        ChunkGenerator generator = new RealmPlacementGenerator(level, configuration, realm.buildBounds());
        BiomeSource biomeSource = generator.m_62218_();
        RandomState randomState = RealmGenerationContext.randomState(
                level, configuration.worldDimensionType(), realm.terrainSeed());
        // Terrain seed, structure id hash and the selection index shifted into the high 32 bits
        // are combined, then mix spreads the bits, so two selections of the same structure in one
        // realm get different seeds.
        long structureSeed = mix(realm.terrainSeed() ^ structureId.hashCode() ^ ((long) selectionIndex << 32));
        RandomSource positions = RandomSource.m_216335_(structureSeed);
        // The planned path may throw RealmGenerationChunks.pending() while background planning is
        // still running, so the caller retries later.
        List<ChunkPos> candidates = nativePlacement
                ? RealmStructurePlan.candidates(level, realm, structureId)
                : IntStream.range(0, MAX_POSITION_ATTEMPTS)
                        .mapToObj(ignored -> candidateChunk(realm.buildBounds(), positions)).toList();
        // Only the first 24 candidates are tried, even when the plan lists more.
        for (int attempt = 0; attempt < Math.min(MAX_POSITION_ATTEMPTS, candidates.size()); attempt++) {
            ChunkPos candidate = candidates.get(attempt);
            // A valid start of this structure already in the candidate chunk and inside the bounds
            // means it was placed before, so the call returns without adding a second copy.
            StructureStart existing = RealmGenerationChunks.requireChunk(level, candidate.f_45578_, candidate.f_45579_).m_213652_(structure);
            if (existing != null && existing.m_73603_() && inside(realm.buildBounds(), existing.m_73601_())) {
                return;
            }
            // Each attempt offsets the seed by its index; the biome predicate requires both the
            // structure's own biome rule and membership in the realm's configured biomes.
            StructureStart start = structure.m_226596_(
                    level.m_9598_(), generator, biomeSource, randomState, level.m_215082_(),
                    structureSeed + attempt, candidate, 0, level,
                    biome -> structure.m_226559_().m_203333_(biome) && biome.m_203543_()
                            .map(key -> configuration.biomes().contains(key.m_135782_()))
                            .orElse(false));
            // Invalid starts, or starts with no pieces, move on to the next candidate.
            if (!start.m_73603_() || start.m_73602_().isEmpty()) {
                continue;
            }
            // The box is the union of all piece boxes, and the start is accepted only if that
            // whole box fits the bounds and meets no existing valid start.
            BoundingBox box = StructurePiece.m_192651_(start.m_73602_().stream());
            if (inside(realm.buildBounds(), box) && !overlapsExisting(level, box)) {
                placeStart(level, realm, structure, start, box, structureSeed);
                return;
            }
        }
        // Reached when every candidate failed or the candidate list was empty.
        noPlacement(realm, structureId);
    }

    private static void noPlacement(PocketRealmRecord realm, ResourceLocation structureId) {
        PocketRealmsMod.LOGGER.info(
                "No eligible fitting placement for structure {} in realm {}; generation continues",
                structureId, realm.realmId());
    }

    private static void placeStart(
            ServerLevel level,
            PocketRealmRecord realm,
            Structure structure,
            StructureStart start,
            BoundingBox box,
            long seed) {
        // Box corners shift by 4 into chunk coordinates and widen by 8 chunks per side; for box X
        // 100..180 that is chunks 6..11, so chunks -2..19 are required.
        int halo = 8;
        RealmGenerationChunks.requireArea(level, realm.buildBounds(),
                (box.m_162395_() >> 4) - halo, (box.m_162398_() >> 4) - halo,
                (box.m_162399_() >> 4) + halo, (box.m_162401_() >> 4) + halo);
        // Writing is passed to RealmGenerationChunks.place as a task rather than done inline.
        RealmGenerationChunks.place(() -> writeStart(level, realm, structure, start, box, seed));
    }

    private static void writeStart(
            ServerLevel level,
            PocketRealmRecord realm,
            Structure structure,
            StructureStart start,
            BoundingBox box,
            long seed) {
        ChunkGenerator generator = new RealmPlacementGenerator(
                level, realm.configuration(), realm.buildBounds());
        // The feature world is closed by try-with-resources after finish runs at the end of the
        // block.
        try (RealmFeatureWorld world = new RealmFeatureWorld(
                level, realm.buildBounds(), realm.configuration().worldDimensionType(),
                realm.terrainSeed(), false, start.m_163625_())) {
            // The origin chunk position packed into a long is the reference every covered chunk
            // stores and that overlapsExisting later decodes.
            long reference = start.m_163625_().m_45588_();
            ChunkAccess origin = RealmGenerationChunks.loadedChunk(level,
                    start.m_163625_().f_45578_, start.m_163625_().f_45579_);
            // Storing the start on its origin chunk lets the existing-start check in place and
            // overlapsExisting find it there.
            origin.m_213792_(structure, start);
            // floorDiv keeps negative blocks in the right chunk: block -5 gives chunk -1, where
            // plain division would give 0.
            for (int chunkX = Math.floorDiv(box.m_162395_(), 16); chunkX <= Math.floorDiv(box.m_162399_(), 16); chunkX++) {
                for (int chunkZ = Math.floorDiv(box.m_162398_(), 16); chunkZ <= Math.floorDiv(box.m_162401_(), 16); chunkZ++) {
                    ChunkAccess chunk = RealmGenerationChunks.loadedChunk(level, chunkX, chunkZ);
                    chunk.m_213843_(structure, reference);
                    // Piece placement is clipped to one 16-block column spanning the realm's min
                    // to max Y, so each pass writes only this chunk and stays in the realm's
                    // vertical range.
                    BoundingBox chunkBox = new BoundingBox(
                            chunkX << 4, realm.buildBounds().minY(), chunkZ << 4,
                            (chunkX << 4) + 15, realm.buildBounds().maxY(), (chunkZ << 4) + 15);
                    // Each chunk gets its own random from the seed xor its packed position, so
                    // results are reproducible per chunk.
                    start.m_226850_(world, level.m_215010_(), generator,
                            RandomSource.m_216335_(seed ^ ChunkPos.m_45589_(chunkX, chunkZ)), chunkBox,
                            new ChunkPos(chunkX, chunkZ));
                    chunk.m_8092_(true);
                }
            }
            world.finish();
        }
    }

    /**
     * Picks a random block inside the inset bounds and returns its chunk; a width of 100 gives an
     * inset of min(48, 25) = 25 on each side.
     */
    private static ChunkPos candidateChunk(RealmBounds bounds, RandomSource random) {
        int minX = bounds.minX() + Math.min(EDGE_INSET, Math.max(0, bounds.width() / 4));
        int maxX = bounds.maxX() - Math.min(EDGE_INSET, Math.max(0, bounds.width() / 4));
        int minZ = bounds.minZ() + Math.min(EDGE_INSET, Math.max(0, bounds.depth() / 4));
        int maxZ = bounds.maxZ() - Math.min(EDGE_INSET, Math.max(0, bounds.depth() / 4));
        // The bound is at least 1 so a collapsed or inverted range still yields a valid draw,
        // landing on minX or minZ.
        int x = minX + random.m_188503_(Math.max(1, maxX - minX + 1));
        int z = minZ + random.m_188503_(Math.max(1, maxZ - minZ + 1));
        return new ChunkPos(Math.floorDiv(x, 16), Math.floorDiv(z, 16));
    }

    /**
     * Checks every chunk the box covers for structure references, loads each referenced origin
     * chunk, and reports true on the first valid start whose box intersects this one.
     */
    private static boolean overlapsExisting(ServerLevel level, BoundingBox box) {
        for (int x = Math.floorDiv(box.m_162395_(), 16); x <= Math.floorDiv(box.m_162399_(), 16); x++) {
            for (int z = Math.floorDiv(box.m_162398_(), 16); z <= Math.floorDiv(box.m_162401_(), 16); z++) {
                LevelChunk chunk = RealmGenerationChunks.requireChunk(level, x, z);
                for (Map.Entry<Structure, LongSet> references : chunk.m_62769_().entrySet()) {
                    LongIterator iterator = references.getValue().iterator();
                    while (iterator.hasNext()) {
                        long reference = iterator.nextLong();
                        // The stored long decodes back to the origin chunk, where the start itself
                        // lives.
                        ChunkPos origin = new ChunkPos(reference);
                        StructureStart existing = RealmGenerationChunks
                                .requireChunk(level, origin.f_45578_, origin.f_45579_).m_213652_(references.getKey());
                        if (existing != null && existing.m_73603_() && existing.m_73601_().m_71049_(box)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Containment is inclusive on all six faces, so a box touching the bounds still counts as
     * inside.
     */
    private static boolean inside(RealmBounds bounds, BoundingBox box) {
        return box.m_162395_() >= bounds.minX() && box.m_162399_() <= bounds.maxX()
                && box.m_162396_() >= bounds.minY() && box.m_162400_() <= bounds.maxY()
                && box.m_162398_() >= bounds.minZ() && box.m_162401_() <= bounds.maxZ();
    }

    /**
     * Xor-shift and multiply rounds spread every input bit across the result, so nearby inputs
     * give unrelated seeds.
     */
    private static long mix(long value) {
        value = (value ^ (value >>> 33)) * 0xff51afd7ed558ccdL;
        value = (value ^ (value >>> 33)) * 0xc4ceb9fe1a85ec53L;
        return value ^ (value >>> 33);
    }
}
