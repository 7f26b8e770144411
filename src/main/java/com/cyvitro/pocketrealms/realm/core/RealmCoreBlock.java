/*
 * Defines the realm core block, which stores its realm in a RealmCoreBlockEntity and has a HIDDEN
 * state that switches off its model. Right-clicking it with a held item runs interact, and the
 * result is mapped onto the item-interaction result the game expects. A wrench packs the core when
 * the player sneaks, and otherwise toggles HIDDEN. A door item or transfer item is attuned to the
 * core's realm instead. Every server-side action first checks the realm's permission table for the
 * clicking player, and operator level 2 is passed in as one of the inputs.
 */
package com.cyvitro.pocketrealms.realm.core;

import com.cyvitro.pocketrealms.door.item.RealmDoorItem;
import com.cyvitro.pocketrealms.door.management.RealmDoorManagementService;
import com.cyvitro.pocketrealms.door.management.RealmManagementResult;
import com.cyvitro.pocketrealms.permission.RealmAction;
import com.cyvitro.pocketrealms.realm.data.PocketRealmRecord;
import com.cyvitro.pocketrealms.realm.data.PocketRealmSavedData;
import com.cyvitro.pocketrealms.transfer.RealmTransferBinding;
import com.cyvitro.pocketrealms.transfer.RealmTransferBlockItem;
import com.mojang.serialization.MapCodec;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

public final class RealmCoreBlock extends BaseEntityBlock {
    private static final MapCodec<RealmCoreBlock> CODEC = simpleCodec(RealmCoreBlock::new);
    /**
     * When true, getRenderShape returns INVISIBLE, so the block stays in place but draws nothing.
     */
    public static final BooleanProperty HIDDEN = BooleanProperty.create("hidden");
    /**
     * Items in the shared forge wrench tag count as wrenches without needing to be listed in
     * KNOWN_WRENCHES.
     */
    private static final TagKey<Item> WRENCHES = TagKey.create(
            Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("forge", "tools/wrenches")
    );
    /**
     * Full registry ids of tools from other mods that are accepted as wrenches even when those
     * mods leave them out of the tag.
     */
    private static final Set<String> KNOWN_WRENCHES = Set.of(
            "create:wrench",
            "thermal:wrench",
            "mekanism:configurator",
            "immersiveengineering:hammer"
    );

    public RealmCoreBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A newly placed core is always visible.
        registerDefaultState(stateDefinition.any().setValue(HIDDEN, false));
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos position, BlockState state) {
        return new RealmCoreBlockEntity(position, state);
    }

    @Override
    protected ItemInteractionResult useItemOn(
            ItemStack held,
            BlockState state,
            Level level,
            BlockPos position,
            Player player,
            InteractionHand hand,
            BlockHitResult hit
    ) {
        // Both SUCCESS and SUCCESS_NO_ITEM_USED become SUCCESS. Every other value, including PASS,
        // falls through to the default block interaction, so an unrelated held item still behaves
        // as it would on a plain block.
        InteractionResult result = interact(held, state, level, position, player, hand, hit);
        return switch (result) {
            case SUCCESS, SUCCESS_NO_ITEM_USED -> ItemInteractionResult.SUCCESS;
            case CONSUME -> ItemInteractionResult.CONSUME;
            case FAIL -> ItemInteractionResult.FAIL;
            default -> ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        };
    }

    private InteractionResult interact(
            ItemStack held,
            BlockState state,
            Level level,
            BlockPos position,
            Player player,
            InteractionHand hand,
            BlockHitResult hit
    ) {
        // The client returns SUCCESS at once so the hand swings, while the server does the real
        // work and decides the outcome.
        if (isWrench(held)) {
            if (level.isClientSide) {
                return InteractionResult.SUCCESS;
            }
            if (player instanceof ServerPlayer serverPlayer
                    && level.getBlockEntity(position) instanceof RealmCoreBlockEntity core) {
                // A wrench used while sneaking packs the core through RealmCoreService. A failed
                // pack shows its reason and returns FAIL.
                if (player.isShiftKeyDown()) {
                    RealmCoreService.Result result = RealmCoreService.pack(serverPlayer, core);
                    player.displayClientMessage(RealmCoreItem.message(result), true);
                    return result == RealmCoreService.Result.SUCCESS ? InteractionResult.CONSUME : InteractionResult.FAIL;
                }
                // A core with no realm id, or whose realm has vanished from saved data, gives a
                // null realm, which the check below treats as not allowed.
                PocketRealmRecord realm = core.realmId() == null
                        ? null
                        : PocketRealmSavedData.get(serverPlayer.server).getRealm(core.realmId()).orElse(null);
                // The permission check uses MOVE_REALM_CORE with operator level 2 as the override
                // flag. The three trailing false values are the same in all permission calls in
                // this block.
                boolean allowed = realm != null && realm.permissions().allows(
                        serverPlayer.getUUID(),
                        RealmAction.MOVE_REALM_CORE,
                        null,
                        serverPlayer.hasPermissions(2),
                        false,
                        false,
                        false
                );
                if (!allowed) {
                    return InteractionResult.FAIL;
                }
                // Writing the cycled state with UPDATE_ALL lets clients re-render the block,
                // because the render shape depends on HIDDEN.
                level.setBlock(position, state.cycle(HIDDEN), Block.UPDATE_ALL);
                // state still holds the value from before the toggle
                player.displayClientMessage(
                        Component.translatable(state.getValue(HIDDEN)
                                ? "message.pocketrealms.realm_core.visible"
                                : "message.pocketrealms.realm_core.hidden"),
                        true
                );
                return InteractionResult.CONSUME;
            }
            // A wrench used without a server player or a core block entity still claims the click,
            // so the default block use does not run.
            return InteractionResult.FAIL;
        }
        // Any other held item returns PASS, which useItemOn turns into the default block
        // interaction.
        if (!(held.getItem() instanceof RealmDoorItem) && !(held.getItem() instanceof RealmTransferBlockItem)) {
            return InteractionResult.PASS;
        }
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        // A core with no realm id cannot attune anything, so the click ends in FAIL at the bottom
        // of this method.
        if (player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(position) instanceof RealmCoreBlockEntity core
                && core.realmId() != null) {
            // Transfer items need MANAGE_TRANSFERS, while door items are checked inside
            // RealmDoorManagementService.attuneDoorItem.
            if (held.getItem() instanceof RealmTransferBlockItem transferItem) {
                PocketRealmRecord realm = PocketRealmSavedData.get(serverPlayer.getServer())
                        .getRealm(core.realmId()).orElse(null);
                boolean allowed = realm != null && realm.permissions().allows(
                        serverPlayer.getUUID(),
                        RealmAction.MANAGE_TRANSFERS,
                        null,
                        serverPlayer.hasPermissions(2),
                        false,
                        false,
                        false
                );
                if (!allowed) {
                    player.displayClientMessage(
                            Component.translatable("message.pocketrealms.management.denied"),
                            true
                    );
                    return InteractionResult.FAIL;
                }
                RealmTransferBinding existing =
                        RealmTransferBlockItem.readBinding(held).orElse(null);
                // An item already bound to a different realm is refused, so a binding is never
                // silently moved from one realm to another.
                if (existing != null && !existing.realmId().equals(core.realmId())) {
                    player.displayClientMessage(
                            Component.translatable("message.pocketrealms.transfer.already_bound"),
                            true
                    );
                    return InteractionResult.FAIL;
                }
                // A new binding is written only when the item has none, so an item already bound
                // to this realm keeps its existing id. Each new binding gets a fresh random id and
                // records the attuning player and the transfer kind.
                if (existing == null) {
                    RealmTransferBlockItem.writeBinding(
                            held,
                            new RealmTransferBinding(
                                    UUID.randomUUID(),
                                    core.realmId(),
                                    serverPlayer.getUUID(),
                                    transferItem.kind()
                            )
                    );
                }
                player.displayClientMessage(
                        Component.translatable("message.pocketrealms.transfer.attuned"),
                        true
                );
                return InteractionResult.CONSUME;
            }
            // Any result other than SUCCESS is shown to the player as the generic denied message.
            RealmManagementResult result = RealmDoorManagementService.attuneDoorItem(
                    serverPlayer,
                    core.realmId(),
                    held
            );
            player.displayClientMessage(
                    Component.translatable(result == RealmManagementResult.SUCCESS
                            ? "message.pocketrealms.door.attuned"
                            : "message.pocketrealms.management.denied"),
                    true
            );
            return result == RealmManagementResult.SUCCESS
                    ? InteractionResult.CONSUME
                    : InteractionResult.FAIL;
        }
        return InteractionResult.FAIL;
    }

    /**
     * An item counts as a wrench if it is in the tag, if its full id is in KNOWN_WRENCHES, or if
     * its id path contains "wrench". For example, a path of "iron_wrench" matches with no listing
     * at all.
     */
    private static boolean isWrench(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.getItem());
        return stack.is(WRENCHES)
                || (id != null && (KNOWN_WRENCHES.contains(id.toString()) || id.getPath().contains("wrench")));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HIDDEN);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        // BLOCK stops pistons from pushing or pulling the core, so its position cannot shift away
        // from what the block entity and saved data expect.
        return PushReaction.BLOCK;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return state.getValue(HIDDEN) ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }
}
