/*
 * Wraps a live LevelChunk during feature placement, taking a before-snapshot of each section the
 * first time it is handed out or written. flushBlockChanges later diffs those snapshots against
 * the live sections to update emptiness, heightmaps and light. Block writes, block entities,
 * entities and post-processing marks are sent back through the owning RealmFeatureWorld, so its
 * bounds checks and pending queues apply.
 */
package com.cyvitro.pocketrealms.realm.generation;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.lighting.LightEngine;

final class RealmGenerationChunk extends ImposterProtoChunk {
    private final RealmFeatureWorld world;
    /**
     * Snapshots keyed by section index; cleared by each flush.
     */
    private final Map<Integer, SectionBefore> changedSections = new HashMap<>();

    /**
     * Holds a copy of the palette from m_199931_ and the m_188008_ flag as they were at capture
     * time.
     */
    private record SectionBefore(PalettedContainer<BlockState> states, boolean empty) {
    }

    RealmGenerationChunk(LevelChunk chunk, RealmFeatureWorld world) {
        super(chunk, true);
        this.world = world;
    }

    void captureSection(int index) {
        // computeIfAbsent keeps the earliest snapshot when one section is touched again.
        this.changedSections.computeIfAbsent(index, ignored -> {
            LevelChunkSection section = this.m_62768_().m_183278_(index);
            return new SectionBefore(section.m_63019_().m_199931_(), section.m_188008_());
        });
    }

    @Override
    public LevelChunkSection m_183278_(int index) {
        // The field is null only before its initializer runs, such as during the superclass
        // constructor; the check skips capture then.
        if (this.changedSections != null) {
            // A caller may modify any section it is given, so the section is captured on access.
            this.captureSection(index);
        }
        return super.m_183278_(index);
    }

    @Override
    public LevelChunkSection[] m_7103_() {
        LevelChunkSection[] sections = super.m_7103_();
        // Handing out the whole array captures every section.
        if (this.changedSections != null) {
            for (int index = 0; index < sections.length; index++) {
                this.captureSection(index);
            }
        }
        return sections;
    }

    void flushBlockChanges() {
        LevelChunk live = this.m_62768_();
        LevelLightEngine engine = live.m_62953_().m_7726_().m_7827_();
        this.changedSections.forEach((index, before) -> {
            // Sections whose m_188008_ flag changed are reported to the light engine first.
            boolean empty = live.m_183278_(index).m_188008_();
            if (empty != before.empty()) {
                engine.m_6191_(SectionPos.m_123196_(live.m_7697_(), live.m_151568_(index)), empty);
            }
        });
        var pos = new net.minecraft.core.BlockPos.MutableBlockPos();
        this.changedSections.forEach((index, before) -> {
            LevelChunkSection after = live.m_183278_(index);
            // The section's bottom block y is its section y times 16, so section y -4 starts at
            // -64.
            int bottom = live.m_151568_(index) << 4;
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        BlockState old = before.states().m_63087_(x, y, z);
                        BlockState state = after.m_62982_(x, y, z);
                        // States are compared by identity; unchanged blocks cost nothing further.
                        if (old == state) {
                            continue;
                        }
                        pos.m_122178_(live.m_7697_().m_45604_() + x, bottom + y,
                                live.m_7697_().m_45605_() + z);
                        for (Map.Entry<Heightmap.Types, Heightmap> heightmap : live.m_6890_()) {
                            heightmap.getValue().m_64249_(x, bottom + y, z, state);
                        }
                        // Light is queued only where LightEngine.m_284387_ reports that the change
                        // matters.
                        if (LightEngine.m_284387_(live, pos, old, state)) {
                            live.m_284400_().m_284521_(live, x, bottom + y, z);
                            engine.m_7174_(pos);
                        }
                    }
                }
            }
        });
        // The chunk is marked only when something was captured.
        if (!this.changedSections.isEmpty()) {
            live.m_8092_(true);
        }
        this.changedSections.clear();
    }

    @Override
    public BlockState m_6978_(BlockPos pos, BlockState state, boolean moving) {
        BlockState previous = this.m_8055_(pos);
        // Writes go through the world. The previous state is returned on success and null outside
        // the bounds.
        return this.world.m_6933_(pos, state, 0, 0) ? previous : null;
    }

    @Override
    public Collection<Map.Entry<Heightmap.Types, Heightmap>> m_6890_() {
        return this.m_62768_().m_6890_();
    }

    @Override
    public CarvingMask m_183612_(GenerationStep.Carving step) {
        CarvingMask mask = super.m_183612_(step);
        // A missing mask is read from RealmCarvingMasks and stored with m_188186_, so later calls
        // reuse it.
        if (mask == null) {
            mask = RealmCarvingMasks.read(this.m_62768_(), step);
            this.m_188186_(step, mask);
        }
        return mask;
    }

    @Override
    public CarvingMask m_183613_(GenerationStep.Carving step) {
        CarvingMask mask = this.m_183612_(step);
        return mask != null ? mask : super.m_183613_(step);
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        BlockEntity entity = this.m_62768_().m_62954_().get(pos);
        if (entity == null) {
            CompoundTag tag = this.m_62768_().m_8049_(pos);
            if (tag != null) {
                this.m_5604_(tag);
                entity = this.m_62768_().m_62954_().get(pos);
            }
        }
        return entity;
    }

    @Override
    public Map<BlockPos, BlockEntity> m_63292_() {
        return this.m_62768_().m_62954_();
    }

    @Override
    public void m_142169_(BlockEntity entity) {
        // Entities outside the bounds are dropped. Others are bound to the world's level, added to
        // the live chunk and queued for finish.
        if (!this.world.m_180807_(entity.m_58899_())) {
            return;
        }
        entity.m_142339_(this.world.m_6018_());
        this.m_62768_().m_142169_(entity);
        this.world.deferBlockEntity(entity.m_58899_());
    }

    @Override
    public void m_5604_(CompoundTag tag) {
        BlockPos pos = new BlockPos(tag.m_128451_("x"), tag.m_128451_("y"), tag.m_128451_("z"));
        if (!this.world.m_180807_(pos)) {
            return;
        }
        BlockState state = this.m_8055_(pos);
        // An id of DUMMY creates a fresh entity from the block, if it is an EntityBlock; any other
        // id is loaded from the tag, and a null result is dropped.
        BlockEntity entity = "DUMMY".equals(tag.m_128461_("id"))
                ? state.m_60734_() instanceof net.minecraft.world.level.block.EntityBlock block
                ? block.m_142194_(pos, state) : null
                : BlockEntity.m_155241_(pos, state, tag);
        if (entity != null) {
            this.m_142169_(entity);
        }
    }

    @Override
    public void m_8114_(BlockPos pos) {
        if (this.world.m_180807_(pos)) {
            this.m_62768_().m_8114_(pos);
        }
    }

    @Override
    public void m_6286_(Entity entity) {
        // The world may refuse the entity; this method ignores its answer.
        this.world.m_7967_(entity);
    }

    @Override
    public void m_8113_(BlockPos pos) {
        if (this.world.m_180807_(pos)) {
            // Marks the position for post-processing by section index. finish later reads these
            // marks through m_6720_.
            this.m_6561_(ProtoChunk.m_63280_(pos), this.m_151564_(pos.m_123342_()));
        }
    }
}
