// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;

/** Carries a result: DENY forbids the griefing, ALLOW permits it, DEFAULT follows the game rule. */
public class EntityMobGriefingEvent extends EntityEvent {
    public EntityMobGriefingEvent(Entity entity) {
        super(entity);
    }
}
