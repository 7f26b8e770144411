/*
 * Keeps every entity in the pocket-space dimension inside the build bounds of its realm, checked
 * once per call to tick. An entity wholly inside a realm's bounds has that realm's id written to
 * its persistent data. An entity that is outside or straddling an edge is matched to that
 * remembered realm, or to the realm whose column it stands in. If that realm has boundaries
 * enabled, stopAtBoundary teleports the entity to a clamped position and counts the push. The
 * stored tag is what lets a realm keep pulling back an entity that has already left its area.
 */
package com.cyvitro.pocketrealms.realm.boundary;

import com.cyvitro.pocketrealms.PocketRealmsMod;
import com.cyvitro.pocketrealms.realm.PocketRealmDimensions;
import com.cyvitro.pocketrealms.realm.data.PocketRealmRecord;
import com.cyvitro.pocketrealms.realm.data.PocketRealmSavedData;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class RealmBoundaryService {
    private static final String VIOLATIONS_TAG = "PocketRealmsBoundaryViolations";
    private static final String REALM_TAG = "PocketRealmsBoundaryRealm";
    private static final int FIRST_WARNING_ATTEMPT = 20;

    public static void tick(MinecraftServer server) {
        ServerLevel level = server.getLevel(PocketRealmDimensions.POCKET_SPACE);
        if (level == null) {
            return;
        }
        PocketRealmSavedData realms = PocketRealmSavedData.get(server);
        for (Entity entity : level.getAllEntities()) {
            if (entity == null || entity.isRemoved()) {
                continue;
            }
            // Looks up the realm by block column only, so this is null when the entity stands
            // outside every realm area.
            PocketRealmRecord realm = realms.getRealmAt(entity.getBlockX(), entity.getBlockZ()).orElse(null);
            // Dropping the stored realm here means that an entity leaving a realm with boundaries
            // off is not pulled back later through the tag.
            if (realm != null && !realm.boundariesEnabled()) {
                entity.getPersistentData().remove(REALM_TAG);
                continue;
            }
            // Only full containment of the bounding box counts as inside, so an entity straddling
            // an edge falls through to the checks below.
            if (realm != null && RealmBoundaryMath.contains(realm.buildBounds(), entity.getBoundingBox())) {
                entity.getPersistentData().putUUID(REALM_TAG, realm.realmId());
                continue;
            }
            // The remembered realm wins over the column realm, so an entity that slipped into
            // empty space or into a neighbouring realm is returned to the realm it was last fully
            // inside.
            if (entity.getPersistentData().hasUUID(REALM_TAG)) {
                PocketRealmRecord associated = realms.getRealm(entity.getPersistentData().getUUID(REALM_TAG)).orElse(null);
                if (associated != null && associated.boundariesEnabled()) {
                    realm = associated;
                }
            }
            if (realm == null || !realm.boundariesEnabled()) {
                continue;
            }
            stopAtBoundary(entity, realm);
        }
    }

    static void stopAtBoundary(Entity entity, PocketRealmRecord realm) {
        Vec3 current = entity.position();
        Vec3 stopped = RealmBoundaryMath.clampEntityInside(realm.buildBounds(), current, entity.getBoundingBox());
        entity.setDeltaMovement(Vec3.ZERO);
        entity.fallDistance = 0.0F;
        // A teleport, unlike setPos, also moves a player on its client, whose next move would
        // otherwise carry it back out.
        entity.teleportTo(stopped.x, stopped.y, stopped.z);
        // The count builds up across pushes in the entity's persistent data, so it is a lifetime
        // total rather than a streak.
        int violations = entity.getPersistentData().getInt(VIOLATIONS_TAG) + 1;
        entity.getPersistentData().putInt(VIOLATIONS_TAG, violations);
        // Warns at the 20th push and then at 200, 400, 600 and so on, which keeps a stuck entity
        // from flooding the log every tick.
        if (violations == FIRST_WARNING_ATTEMPT || violations % 200 == 0) {
            PocketRealmsMod.LOGGER.warn(
                    "Entity {} repeatedly pushed against boundary of realm {} ({} attempts)",
                    entity.getUUID(),
                    realm.realmId(),
                    violations
            );
        }
    }

    private RealmBoundaryService() {
    }
}
