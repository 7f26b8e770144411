// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.world.level.block;

import java.util.function.Function;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

import org.jetbrains.annotations.Nullable;

public class Block extends BlockBehaviour {
    /** setBlock flags 1 (update neighbours) and 2 (send the change to clients) together. */
    public static final int UPDATE_ALL = 3;

    private static final MapCodec<Block> CODEC = simpleCodec(Block::new);

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        stateDefinition = builder.create(BlockState::new);
        registerDefaultState(stateDefinition.any());
    }

    /** A codec that makes the block from its properties. */
    protected static <B extends Block> MapCodec<B> simpleCodec(Function<BlockBehaviour.Properties, B> factory) {
        return new MapCodec<>() {
            @Override
            public String toString() {
                return "MapCodec[block from properties]";
            }
        };
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    protected final void registerDefaultState(BlockState state) {
        defaultBlockState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultBlockState;
    }

    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState();
    }

    public void setPlacedBy(Level level, BlockPos position, BlockState state, @Nullable LivingEntity placer,
            ItemStack stack) {
    }

    public BlockState playerWillDestroy(Level level, BlockPos position, BlockState state, Player player) {
        return state;
    }

    /** Drops the block's loot for the player who broke it. */
    public void playerDestroy(Level level, Player player, BlockPos position, BlockState state,
            @Nullable BlockEntity blockEntity, ItemStack tool) {
        dropResources(state, level, position, blockEntity, player, tool);
    }

    /**
     * What the block's loot table gives for the state broken with the block entity it held; nothing
     * for a block without a table.
     */
    public static java.util.List<ItemStack> getDrops(BlockState state, net.minecraft.server.level.ServerLevel level,
            BlockPos position, @Nullable BlockEntity blockEntity, @Nullable net.minecraft.world.entity.Entity entity,
            ItemStack tool) {
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable> table =
                state.getBlock().getLootTable();
        if (table == null) {
            return java.util.List.of();
        }
        return net.minecraft.world.level.storage.loot.LootTable.get(table)
                .getBlockDrops(state, blockEntity, level.registryAccess());
    }

    /** Drops the block's loot into the level, on the server; nothing on a client. */
    public static void dropResources(BlockState state, Level level, BlockPos position, @Nullable BlockEntity blockEntity) {
        dropResources(state, level, position, blockEntity, null, ItemStack.EMPTY);
    }

    public static void dropResources(BlockState state, Level level, BlockPos position, @Nullable BlockEntity blockEntity,
            @Nullable net.minecraft.world.entity.Entity entity, ItemStack tool) {
        if (level instanceof net.minecraft.server.level.ServerLevel serverLevel) {
            for (ItemStack drop : getDrops(state, serverLevel, position, blockEntity, entity, tool)) {
                popResource(level, position, drop);
            }
        }
    }

    /** Puts the stack into the level as an item entity at the block's centre. */
    public static void popResource(Level level, BlockPos position, ItemStack stack) {
        if (!stack.isEmpty() && level instanceof net.minecraft.server.level.ServerLevel serverLevel) {
            serverLevel.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(level,
                    position.getX() + 0.5D, position.getY() + 0.25D, position.getZ() + 0.5D, stack));
        }
    }

    public void animateTick(BlockState state, Level level, BlockPos position, RandomSource random) {
    }
}
