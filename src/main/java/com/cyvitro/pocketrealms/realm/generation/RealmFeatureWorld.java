/*
 * Gives feature placement a world view confined to a realm's RealmBounds: reads outside the bounds
 * return the default state of Blocks.f_50016_, and writes there are refused. Built with a draft
 * configuration, it works in scratch mode, creating chunks near the center lazily and writing
 * straight into them. Otherwise, chunks wholly inside the bounds wrap loaded chunks as
 * RealmGenerationChunk, and the rest are detached single-biome proto chunks. In that mode writes
 * fill the pending sets, and finish must follow placement: it settles marked positions, calls
 * close to flush section changes, then applies points of interest, block entities and entities to
 * the level.
 */
package com.cyvitro.pocketrealms.realm.generation;

import com.cyvitro.pocketrealms.creation.RealmCreationOptions;
import com.cyvitro.pocketrealms.creation.RealmDraftConfiguration;
import com.cyvitro.pocketrealms.creation.RealmWorldTypes;
import com.cyvitro.pocketrealms.realm.allocation.RealmBounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

final class RealmFeatureWorld extends WorldGenRegion implements AutoCloseable {
    private final ServerLevel level;
    private final RealmBounds bounds;
    private final RealmCreationOptions.WorldDimensionType type;
    private final long seed;
    private final RandomSource random;
    private final boolean resourceBiomes;
    /**
     * Entities accepted by m_7967_; they reach the level only when finish adds them.
     */
    private final List<Entity> pendingEntities = new ArrayList<>();
    /**
     * Positions of block entities created or added through this view; finish passes each one still
     * present and not flagged by m_58901_ to the live chunk's m_142170_.
     */
    private final Set<BlockPos> pendingBlockEntities = new HashSet<>();
    /**
     * Positions where the old or new state matched PoiTypes.m_252831_; finish drops any existing
     * record there and re-registers from the final state.
     */
    private final Set<BlockPos> pendingPointsOfInterest = new HashSet<>();
    /**
     * Cache keyed by the ChunkPos long; every chunk handed out by m_6522_ stays here for the
     * view's lifetime, and close and finish walk it.
     */
    private final Map<Long, ChunkAccess> chunks = new HashMap<>();

    /**
     * Set only by the first constructor; a non-null scratchConfiguration switches m_6522_ and
     * m_6933_ into scratch mode.
     */
    private RealmDraftConfiguration scratchConfiguration;
    private RandomState scratchRandom;
    private BiomeResolver scratchBiomes;

    /**
     * The center proto chunk is put in the cache, so requests for its position return it instead
     * of building a new chunk; resourceBiomes is false here.
     */
    RealmFeatureWorld(ServerLevel level, RealmBounds bounds, RealmDraftConfiguration configuration, long seed,
                      ProtoChunk center, RandomState random) {
        this(level, bounds, configuration.worldDimensionType(), seed, false, center.m_7697_());
        this.scratchConfiguration = configuration;
        this.scratchRandom = random;
        this.scratchBiomes = RealmBiomeApplicator.source(level, configuration, seed);
        this.chunks.put(center.m_7697_().m_45588_(), center);
    }

    /**
     * resourceBiomes is true here, so m_7967_ refuses every entity and biome lookups go through
     * RealmWorldTypes.geologyBiome.
     */
    RealmFeatureWorld(ServerLevel level, RealmBounds bounds, RealmCreationOptions.WorldDimensionType type,
                      long seed) {
        this(level, bounds, type, seed, true);
    }

    RealmFeatureWorld(ServerLevel level, RealmBounds bounds, RealmCreationOptions.WorldDimensionType type,
                      long seed, boolean resourceBiomes) {
        // floorDiv(minX + maxX, 32) is the chunk holding the midpoint. For minX -100 and maxX 99,
        // the sum -1 gives chunk -1, while plain division would give 0.
        this(level, bounds, type, seed, resourceBiomes,
                new ChunkPos(Math.floorDiv(bounds.minX() + bounds.maxX(), 32),
                        Math.floorDiv(bounds.minZ() + bounds.maxZ(), 32)));
    }

    RealmFeatureWorld(ServerLevel level, RealmBounds bounds, RealmCreationOptions.WorldDimensionType type,
                      long seed, boolean resourceBiomes, ChunkPos center) {
        // The superclass gets only the loaded center chunk, at radius 0. The random source is
        // seeded from seed, so the same seed yields the same sequence.
        super(level, List.of(RealmGenerationChunks.loadedChunk(level, center.f_45578_, center.f_45579_)),
                ChunkStatus.f_62322_, 0);
        this.level = level;
        this.bounds = bounds;
        this.type = type;
        this.seed = seed;
        this.random = RandomSource.m_216335_(seed);
        this.resourceBiomes = resourceBiomes;
    }

    @Override
    public ChunkAccess m_6522_(int x, int z, ChunkStatus status, boolean load) {
        // Status and load are ignored; computeIfAbsent builds each chunk once, in one of three
        // ways.
        return this.chunks.computeIfAbsent(ChunkPos.m_45589_(x, z), ignored -> {
            if (this.scratchConfiguration != null) {
                // Scratch requests more than 8 chunks from the center on either axis throw. With
                // center (0, 0), (8, -8) is allowed and (9, 0) throws.
                if (Math.abs(x - this.m_143488_().f_45578_) > 8 || Math.abs(z - this.m_143488_().f_45579_) > 8) {
                    throw new IllegalStateException(
                            "Native terrain neighbor request exceeds bounded scratch context");
                }
                // Scratch neighbors take their biomes from scratchBiomes and are set to status
                // f_62317_ before use.
                ProtoChunk context = new RealmLazyBiomeChunk(new ChunkPos(x, z), this.level,
                        this.level.m_9598_().m_175515_(Registries.f_256952_),
                        this.scratchBiomes, this.scratchRandom.m_224579_());
                context.m_7150_(ChunkStatus.f_62317_);
                return context;
            }
            // A chunk is wrapped only if all 16 columns on both axes lie inside the bounds. With
            // minX 0 and maxX 47, chunk x 2 spans 32 to 47 and qualifies, but chunk x 3 does not.
            if (x << 4 >= this.bounds.minX()
                    && (x << 4) + 15 <= this.bounds.maxX()
                    && z << 4 >= this.bounds.minZ()
                    && (z << 4) + 15 <= this.bounds.maxZ()) {
                return new RealmGenerationChunk(
                        RealmGenerationChunks.loadedChunk(this.level, x, z), this);
            }
            // Any other chunk is a fresh proto chunk not tied to level storage, with voidBiome in
            // every biome cell.
            ProtoChunk empty = new ProtoChunk(new ChunkPos(x, z), UpgradeData.f_63320_, this.level,
                    this.level.m_9598_().m_175515_(Registries.f_256952_), null);
            var voidBiome = this.m_9598_().m_175515_(Registries.f_256952_).m_246971_(Biomes.f_48173_);
            empty.m_183442_((biomeX, biomeY, biomeZ, sampler) -> voidBiome, this.level.m_7726_()
                    .m_214994_().m_224579_());
            empty.m_7150_(ChunkStatus.f_62322_);
            return empty;
        });
    }

    @Override
    public boolean m_7232_(int x, int z) {
        return true;
    }

    @Override
    public boolean m_180807_(BlockPos pos) {
        return this.bounds.contains(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        // Positions outside the bounds are answered without fetching or creating a chunk.
        return this.m_180807_(pos)
                ? this.m_46865_(pos).m_8055_(pos)
                : Blocks.f_50016_.m_49966_();
    }

    @Override
    public FluidState m_6425_(BlockPos pos) {
        return this.m_8055_(pos).m_60819_();
    }

    @Override
    public boolean m_7433_(BlockPos pos, Predicate<BlockState> test) {
        return test.test(this.m_8055_(pos));
    }

    @Override
    public boolean m_142433_(BlockPos pos, Predicate<FluidState> test) {
        return test.test(this.m_6425_(pos));
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        // Outside the bounds there is never a block entity.
        return this.m_180807_(pos) ? this.m_46865_(pos).m_7702_(pos) : null;
    }

    @Override
    public boolean m_6933_(BlockPos pos, BlockState state, int flags, int recursion) {
        if (!this.m_180807_(pos)) {
            return false;
        }
        // Scratch chunks are plain proto chunks, so their own setter is enough.
        // RealmGenerationChunk.m_6978_ calls back into this method, but the live path below never
        // calls m_6978_, so the two do not recurse.
        if (this.scratchConfiguration != null) {
            this.m_46865_(pos).m_6978_(pos, state, false);
            return true;
        }
        ChunkAccess view = this.m_46865_(pos);
        // Live writes go to the underlying LevelChunk. The section is captured before it changes,
        // so flushBlockChanges can diff it later; capturing afterwards would lose the old states.
        ChunkAccess chunk = view instanceof RealmGenerationChunk generated ? generated.m_62768_() : view;
        if (view instanceof RealmGenerationChunk generated) {
            generated.captureSection(chunk.m_151564_(pos.m_123342_()));
        }
        BlockState old = chunk.m_8055_(pos);
        if (PoiTypes.m_252831_(old) || PoiTypes.m_252831_(state)) {
            pendingPointsOfInterest.add(pos.m_7949_());
        }
        // An old block entity is removed when the new state belongs to a different block, so it
        // does not outlive its block.
        if (old.m_155947_() && !old.m_60713_(state.m_60734_())) {
            chunk.m_8114_(pos);
        }
        // Writing straight into the section skips the chunk's own setter, so heightmaps are
        // updated by hand below and light is left to flushBlockChanges.
        chunk.m_183278_(chunk.m_151564_(pos.m_123342_()))
                .m_62986_(pos.m_123341_() & 15, pos.m_123342_() & 15, pos.m_123343_() & 15, state);
        for (Map.Entry<Heightmap.Types, Heightmap> heightmap : chunk.m_6890_()) {
            heightmap.getValue().m_64249_(pos.m_123341_() & 15, pos.m_123342_(),
                    pos.m_123343_() & 15, state);
        }
        if (state.m_155947_() && state.m_60734_() instanceof EntityBlock entityBlock) {
            // A live chunk's map is read directly, so no block entity is built by the lookup
            // itself. An existing one only receives the new state through m_155250_.
            BlockEntity entity = chunk instanceof LevelChunk live
                    ? live.m_62954_().get(pos)
                    : chunk.m_7702_(pos);
            if (entity == null) {
                entity = entityBlock.m_142194_(pos, state);
                if (entity != null) {
                    entity.m_142339_(this.level);
                    chunk.m_142169_(entity);
                    pendingBlockEntities.add(pos.m_7949_());
                }
            } else {
                entity.m_155250_(state);
            }
        }
        chunk.m_8092_(true);
        return true;
    }

    @Override
    public boolean m_7471_(BlockPos pos, boolean moving) {
        return this.m_6933_(pos, Blocks.f_50016_.m_49966_(), 0, 0);
    }

    @Override
    public boolean m_7740_(BlockPos pos, boolean drops, Entity entity, int recursion) {
        return this.m_7471_(pos, false);
    }

    @Override
    public boolean m_7967_(Entity entity) {
        if (!this.resourceBiomes && this.m_180807_(entity.m_20183_())) {
            this.pendingEntities.add(entity);
            return true;
        }
        return false;
    }

    @Override
    public List<Player> m_6907_() {
        return List.of();
    }

    @Override
    public List<Entity> m_6249_(Entity entity, AABB box, Predicate<? super Entity> filter) {
        return List.of();
    }

    @Override
    public <T extends Entity> List<T> m_142425_(EntityTypeTest<Entity, T> test, AABB box,
                                                Predicate<? super T> filter) {
        return List.of();
    }

    @Override
    public Holder<Biome> m_204166_(BlockPos pos) {
        // Block coordinates are shifted right by 2 into biome cells. For example, (10, 70, -3)
        // becomes (2, 17, -1).
        Holder<Biome> biome = this.m_46865_(pos)
                .m_203495_(pos.m_123341_() >> 2, pos.m_123342_() >> 2, pos.m_123343_() >> 2);
        return this.resourceBiomes ? RealmWorldTypes.geologyBiome(this.level, biome, this.type) : biome;
    }

    @Override
    public Holder<Biome> m_203675_(int x, int y, int z) {
        // Biome-cell coordinates are scaled back to blocks, so m_204166_ lands on the same cell.
        return this.m_204166_(new BlockPos(x << 2, y << 2, z << 2));
    }

    @Override
    public BiomeManager m_7062_() {
        // A new BiomeManager is built on each call from m_47877_ applied to seed.
        return new BiomeManager(this, BiomeManager.m_47877_(this.seed));
    }

    @Override
    public int m_6924_(Heightmap.Types heightmap, int x, int z) {
        // The chunk is found with >> 4 and the column with & 15, so x -1 reads column 15 of chunk
        // -1. The result is the stored height plus 1.
        return this.m_6325_(x >> 4, z >> 4)
                .m_5885_(liveHeightmap(heightmap), x & 15, z & 15) + 1;
    }

    static Heightmap.Types liveHeightmap(Heightmap.Types type) {
        // The two WG types read their live counterparts; every other type passes through
        // unchanged.
        return switch (type) {
            case WORLD_SURFACE_WG -> Heightmap.Types.WORLD_SURFACE;
            case OCEAN_FLOOR_WG -> Heightmap.Types.OCEAN_FLOOR;
            default -> type;
        };
    }

    @Override
    public int m_141937_() {
        return this.level.m_141937_();
    }

    @Override
    public int m_141928_() {
        return this.level.m_141928_();
    }

    @Override
    public long m_7328_() {
        return this.seed;
    }

    @Override
    public RandomSource m_213780_() {
        return this.random;
    }

    @Override
    public ServerLevel m_6018_() {
        return super.m_6018_();
    }

    @Override
    public net.minecraft.core.RegistryAccess m_9598_() {
        return this.level.m_9598_();
    }

    @Override
    public net.minecraft.world.flag.FeatureFlagSet m_246046_() {
        return this.level.m_246046_();
    }

    @Override
    public net.minecraft.world.level.dimension.DimensionType m_6042_() {
        return RealmWorldTypes.sourceLevel(this.level.m_7654_(), this.type).m_6042_();
    }

    @Override
    public boolean m_5776_() {
        return false;
    }

    @Override
    public int m_5736_() {
        return this.type == RealmCreationOptions.WorldDimensionType.NETHER ? 32 : 63;
    }

    @Override
    public int m_7445_() {
        return this.level.m_7445_();
    }

    @Override
    public float m_7717_(net.minecraft.core.Direction direction, boolean shade) {
        return this.level.m_7717_(direction, shade);
    }

    @Override
    public net.minecraft.world.level.lighting.LevelLightEngine m_5518_() {
        return this.level.m_5518_();
    }

    @Override
    public net.minecraft.world.level.border.WorldBorder m_6857_() {
        return this.level.m_6857_();
    }

    @Override
    public net.minecraft.server.MinecraftServer m_7654_() {
        return this.level.m_7654_();
    }

    @Override
    public net.minecraft.world.level.chunk.ChunkSource m_7726_() {
        return this.level.m_7726_();
    }

    @Override
    public net.minecraft.world.level.storage.LevelData m_6106_() {
        return this.level.m_6106_();
    }

    @Override
    public net.minecraft.world.DifficultyInstance m_6436_(BlockPos pos) {
        return this.level.m_6436_(pos);
    }

    @Override
    public long m_183596_() {
        return this.level.m_183596_();
    }

    @Override
    public net.minecraft.world.ticks.LevelTickAccess<net.minecraft.world.level.block.Block>
    m_183326_() {
        return super.m_183326_();
    }

    @Override
    public net.minecraft.world.ticks.LevelTickAccess<net.minecraft.world.level.material.Fluid>
    m_183324_() {
        return super.m_183324_();
    }

    /**
     * Sounds, particles, level events and game events are all discarded.
     */
    @Override
    public void m_5594_(Player player, BlockPos pos, net.minecraft.sounds.SoundEvent sound,
                        net.minecraft.sounds.SoundSource source, float volume, float pitch) {
    }

    @Override
    public void m_7106_(net.minecraft.core.particles.ParticleOptions particle, double x, double y,
                        double z, double dx, double dy, double dz) {
    }

    @Override
    public void m_5898_(Player player, int id, BlockPos pos, int data) {
    }

    @Override
    public void m_214171_(net.minecraft.world.level.gameevent.GameEvent event, net.minecraft.world.phys.Vec3 pos,
                          net.minecraft.world.level.gameevent.GameEvent.Context context) {
    }

    /**
     * Called by RealmGenerationChunk.m_142169_ so that finish processes the position.
     */
    void deferBlockEntity(BlockPos pos) {
        this.pendingBlockEntities.add(pos.m_7949_());
    }

    @Override
    public void close() {
        this.chunks.values().forEach(chunk -> {
            if (chunk instanceof RealmGenerationChunk generated) {
                generated.flushBlockChanges();
            }
        });
    }

    void finish() {
        // The values are copied first because m_8055_ and m_6933_ below can add chunks to the map
        // while it is being walked.
        for (ChunkAccess view : List.copyOf(this.chunks.values())) {
            if (view instanceof RealmGenerationChunk generated) {
                var pending = generated.m_6720_();
                for (int section = 0; section < pending.length; section++) {
                    if (pending[section] == null) {
                        continue;
                    }
                    for (short packed : pending[section].toShortArray()) {
                        // Each packed entry is expanded with its section's y into a block position
                        // in that chunk.
                        BlockPos pos = ProtoChunk.m_63227_(packed, generated.m_151568_(section),
                                generated.m_7697_());
                        if (!this.m_180807_(pos)) {
                            continue;
                        }
                        BlockState state = this.m_8055_(pos);
                        FluidState fluid = state.m_60819_();
                        // A non-empty fluid gets a scheduled tick with its own delay.
                        if (!fluid.m_76178_()) {
                            this.m_186469_(pos, fluid.m_76152_(), fluid.m_76152_().m_6718_(this));
                        }
                        if (!(state.m_60734_() instanceof net.minecraft.world.level.block.LiquidBlock)) {
                            // A state that m_49931_ replaces with a different object is written
                            // back with flags 20.
                            BlockState updated = net.minecraft.world.level.block.Block.m_49931_(state, this, pos);
                            if (updated != state) {
                                this.m_6933_(pos, updated, 20, 0);
                            }
                        }
                    }
                    // Each section's marks are cleared so that a second finish does not repeat
                    // them.
                    pending[section].clear();
                }
            }
        }
        // close must run before the level updates below, so light and heightmaps are up to date.
        this.close();
        for (BlockPos pos : this.pendingPointsOfInterest) {
            // Any existing record is removed first, then a new one is added only if the final
            // state maps to a type.
            this.level.m_8904_().m_27177_(pos).ifPresent(ignored -> this.level.m_8904_().m_27079_(pos));
            net.minecraft.world.entity.ai.village.poi.PoiTypes.m_218075_(this.m_8055_(pos))
                    .ifPresent(type -> this.level.m_8904_().m_217919_(pos, type));
        }
        this.pendingPointsOfInterest.clear();
        for (BlockPos pos : this.pendingBlockEntities) {
            // Only wrapped chunks hold live block entities; queued positions elsewhere are
            // skipped.
            if (this.m_46865_(pos) instanceof RealmGenerationChunk generated) {
                LevelChunk chunk = generated.m_62768_();
                BlockEntity entity = chunk.m_62954_().get(pos);
                if (entity != null && !entity.m_58901_()) {
                    chunk.m_142170_(entity);
                }
            }
        }
        this.pendingBlockEntities.clear();
        // Entities enter the level only after all blocks are settled.
        this.pendingEntities.forEach(this.level::m_7967_);
        this.pendingEntities.clear();
        this.chunks.values().forEach(chunk -> {
            if (chunk instanceof RealmGenerationChunk generated) {
                LevelChunk live = generated.m_62768_();
                live.m_8092_(true);
            }
        });
    }
}
