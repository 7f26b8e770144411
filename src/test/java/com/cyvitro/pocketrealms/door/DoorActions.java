package com.cyvitro.pocketrealms.door;

import static com.cyvitro.pocketrealms.TestHost.use;
import static com.cyvitro.pocketrealms.TestHost.walkTo;


import com.cyvitro.pocketrealms.door.entity.RealmDoorBlockEntity;
import com.cyvitro.pocketrealms.menu.RealmCreationMenu;
import com.cyvitro.pocketrealms.travel.RealmTravelService;
import com.cyvitro.pocketrealms.travel.TravelResult;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** What a player does in the door tests: walking, using and placing, each followed by the server's tick. */
final class DoorActions {
    private DoorActions() {
    }

    /** Another mod's wrench: an item whose id path contains "wrench" and that lets a sneaking player use blocks. */
    static Item registerWrench() {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("pipeworks", "pipe_wrench");
        if (BuiltInRegistries.ITEM.containsKey(id)) {
            return BuiltInRegistries.ITEM.getOptional(id).orElseThrow();
        }
        return Registry.register(BuiltInRegistries.ITEM, id, new Item(new Item.Properties().stacksTo(1)) {
            @Override
            public boolean doesSneakBypassUse(ItemStack stack, LevelReader level, BlockPos position, Player player) {
                return true;
            }
        });
    }

    static void tick(ServerPlayer player, int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            player.server.tickServer();
        }
    }

    /**
     * Carries the player to the position: into the level at its current x and z, then along x, then along z, a
     * server tick after each step (the steps keep the area a tick's movement sweeps small).
     */
    static void goTo(ServerPlayer player, ServerLevel level, Vec3 target) {
        if (player.serverLevel() != level) {
            player.teleportTo(level, player.getX(), target.y, player.getZ(), player.getYRot(), 0.0F);
            tick(player, 1);
        }
        walkTo(player, new Vec3(target.x, target.y, player.getZ()));
        walkTo(player, target);
    }

    /** Steps from one side of the doorway to the other, along the door's facing or against it. */
    static void walkThrough(ServerPlayer player, BlockPos lower, boolean alongFacing) {
        Direction facing = player.serverLevel().getBlockState(lower).getValue(DoorBlock.FACING);
        Vec3 step = new Vec3(facing.getStepX(), 0, facing.getStepZ()).scale(alongFacing ? 0.8 : -0.8);
        Vec3 center = Vec3.atBottomCenterOf(lower);
        walkTo(player, center.subtract(step));
        walkTo(player, center.add(step.x, step.y, step.z));
    }

    /** What crossing the doorway along its facing would give the player now. */
    static TravelResult attempt(ServerPlayer player, BlockPos lower) {
        Direction facing = player.serverLevel().getBlockState(lower).getValue(DoorBlock.FACING);
        return RealmTravelService.attemptCrossing(player, door(player.serverLevel(), lower), facing, true,
                player.serverLevel().getGameTime());
    }

    /** The player places the stack from its selected slot on the ground block below the position. */
    static InteractionResult place(ServerPlayer player, ItemStack stack, BlockPos position) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return player.gameMode.useItemOn(player, player.serverLevel(), stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(position.below()).add(0, 0.5, 0), Direction.UP, position.below(),
                        false));
    }

    /** The player uses the block with what it holds. */
    static InteractionResult useOn(ServerPlayer player, BlockPos position) {
        return player.gameMode.useItemOn(player, player.serverLevel(), player.getMainHandItem(),
                InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(position), Direction.UP, position, false));
    }

    /** The player sneak-uses the unbound door with an empty hand; the creation menu opens. */
    static RealmCreationMenu openCreation(ServerPlayer player, BlockPos door) {
        player.setShiftKeyDown(true);
        try {
            use(player, door);
        } finally {
            player.setShiftKeyDown(false);
        }
        return (RealmCreationMenu) player.containerMenu;
    }

    static RealmDoorBlockEntity door(ServerLevel level, BlockPos lower) {
        return (RealmDoorBlockEntity) level.getBlockEntity(lower);
    }
}
