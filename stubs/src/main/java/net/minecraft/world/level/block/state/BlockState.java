// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

/** One state of a block: the block and a value for each of its properties. */
public class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    public Block getBlock() {
        return owner;
    }

    public boolean is(Block block) {
        return owner == block;
    }

    /** True when the block's registry entry carries the tag. */
    public boolean is(net.minecraft.tags.TagKey<Block> tag) {
        net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(owner);
        return id != null && net.minecraft.core.registries.BuiltInRegistries.BLOCK.getHolderOrThrow(
                net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.BLOCK, id)).is(tag);
    }

    /** True when the block keeps a block entity beside its state. */
    public boolean hasBlockEntity() {
        return owner instanceof net.minecraft.world.level.block.EntityBlock;
    }

    /** True when entities collide with the block. */
    public boolean blocksMotion() {
        return owner.properties.hasCollision;
    }

    /** Called on the old state when the block at the position is replaced by the new state. */
    public void onRemove(net.minecraft.world.level.Level level, BlockPos position, BlockState newState, boolean moving) {
        owner.onRemove(this, level, position, newState, moving);
    }

    /** The state this block takes after its neighbour on that side changed to the neighbour state. */
    public BlockState updateShape(Direction direction, BlockState neighborState,
            net.minecraft.world.level.LevelAccessor level, BlockPos position, BlockPos neighborPosition) {
        return owner.updateShape(this, direction, neighborState, level, position, neighborPosition);
    }

    /** The player uses the stack on this block; PASS_TO_DEFAULT_BLOCK_INTERACTION lets useWithoutItem run. */
    public net.minecraft.world.ItemInteractionResult useItemOn(net.minecraft.world.item.ItemStack stack,
            net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        return owner.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }

    /** The player uses this block with no item taking part. */
    public net.minecraft.world.InteractionResult useWithoutItem(net.minecraft.world.level.Level level,
            net.minecraft.world.entity.player.Player player, net.minecraft.world.phys.BlockHitResult hit) {
        return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    public void randomTick(net.minecraft.server.level.ServerLevel level, BlockPos position,
            net.minecraft.util.RandomSource random) {
        owner.randomTick(this, level, position, random);
    }

    public boolean isRandomlyTicking() {
        return owner.isRandomlyTicking(this);
    }

    public void tick(net.minecraft.server.level.ServerLevel level, BlockPos position,
            net.minecraft.util.RandomSource random) {
        owner.tick(this, level, position, random);
    }

    public void onPlace(net.minecraft.world.level.Level level, BlockPos position, BlockState oldState, boolean moving) {
        owner.onPlace(this, level, position, oldState, moving);
    }

    public boolean isAir() {
        return owner.properties.isAir;
    }

    public boolean canBeReplaced() {
        return owner.properties.replaceable;
    }

    public Collection<Property<?>> getProperties() {
        return values.keySet();
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        }
        @SuppressWarnings("unchecked")
        T typed = (T) value;
        return typed;
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        }
        if (values.get(property).equals(value)) {
            return this;
        }
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        BlockState state = owner.getStateDefinition().stateFor(changed);
        if (state == null) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        }
        return state;
    }

    /** The state with the property at its next possible value, wrapping round after the last. */
    public <T extends Comparable<T>> BlockState cycle(Property<T> property) {
        List<T> possible = property.getPossibleValues();
        int index = possible.indexOf(getValue(property));
        return setValue(property, possible.get((index + 1) % possible.size()));
    }

    /** A number fixed for the position, so that random model variants stay put. */
    public long getSeed(BlockPos position) {
        long mixed = position.asLong() * 0x9E3779B97F4A7C15L;
        mixed = (mixed ^ (mixed >>> 30)) * 0xBF58476D1CE4E5B9L;
        mixed = (mixed ^ (mixed >>> 27)) * 0x94D049BB133111EBL;
        return mixed ^ (mixed >>> 31);
    }

    public RenderShape getRenderShape() {
        return owner.getRenderShape(this);
    }

    public FluidState getFluidState() {
        return owner.getFluidState(this);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos position) {
        return owner.getCollisionShape(this, level, position);
    }

    /** True when the collision shape covers the whole face on that side. */
    public boolean isFaceSturdy(BlockGetter level, BlockPos position, Direction face) {
        return getCollisionShape(level, position).coversFace(face);
    }
}
