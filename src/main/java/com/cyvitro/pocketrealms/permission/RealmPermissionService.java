/*
 * Applies realm permission changes requested by a player. Each mutator looks up the realm in saved
 * data, runs mayManage and its own argument checks, and only then changes the realm's permissions
 * and calls permissionsChanged. Any failed check returns false with nothing changed.
 */
package com.cyvitro.pocketrealms.permission;

import com.cyvitro.pocketrealms.realm.data.PocketRealmRecord;
import com.cyvitro.pocketrealms.realm.data.PocketRealmSavedData;
import com.cyvitro.pocketrealms.realm.lifecycle.RealmLifecycleState;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class RealmPermissionService {
    private RealmPermissionService() { }
    public static boolean setPlayerRole(ServerPlayer actor, UUID realmId, UUID playerId, RealmRole role) {
        PocketRealmSavedData realms = PocketRealmSavedData.get(actor.server); PocketRealmRecord realm = realms.getRealm(realmId).orElse(null);
        // No one can be given OWNER, and the current owner's role cannot be edited, so role edits
        // never change ownership.
        if (realm == null || !mayManage(actor, realm) || playerId == null || role == null || role == RealmRole.OWNER || playerId.equals(realm.ownerId())) return false;
        realm.permissions().setPlayerRole(playerId, role); realms.permissionsChanged(realmId); return true;
    }
    public static boolean removePlayerRole(ServerPlayer actor, UUID realmId, UUID playerId) {
        PocketRealmSavedData realms = PocketRealmSavedData.get(actor.server); PocketRealmRecord realm = realms.getRealm(realmId).orElse(null);
        // The same owner guard as in setPlayerRole keeps the owner's role from being removed.
        if (realm == null || !mayManage(actor, realm) || playerId == null || playerId.equals(realm.ownerId())) return false;
        realm.permissions().removePlayerRole(playerId); realms.permissionsChanged(realmId); return true;
    }
    public static boolean setRealmPolicy(ServerPlayer actor, UUID realmId, RealmAccessPolicy policy) {
        PocketRealmSavedData realms = PocketRealmSavedData.get(actor.server); PocketRealmRecord realm = realms.getRealm(realmId).orElse(null);
        if (realm == null || !mayManage(actor, realm) || policy == null) return false;
        realm.permissions().setAccessPolicy(policy); realms.permissionsChanged(realmId); return true;
    }
    public static boolean setDoorRule(ServerPlayer actor, UUID realmId, UUID doorId, DoorAccessRule rule) {
        PocketRealmSavedData realms = PocketRealmSavedData.get(actor.server); PocketRealmRecord realm = realms.getRealm(realmId).orElse(null);
        // The door must already be in this realm's doorIds, so a rule can attach only to a door
        // the realm records.
        if (realm == null || !mayManage(actor, realm) || doorId == null || rule == null || !realm.doorIds().contains(doorId)) return false;
        realm.permissions().setDoorRule(doorId, rule); realms.permissionsChanged(realmId); return true;
    }
    /**
     * Every mutator uses this check, so changing a policy or a door rule also needs the
     * MANAGE_MEMBERS action. Realms outside READY, ACTIVE and DORMANT are refused before
     * permissions are consulted, even for operators.
     */
    private static boolean mayManage(ServerPlayer actor, PocketRealmRecord realm) {
        RealmLifecycleState state = realm.lifecycleState();
        if (state != RealmLifecycleState.READY && state != RealmLifecycleState.ACTIVE && state != RealmLifecycleState.DORMANT) return false;
        return realm.permissions().allows(actor.getUUID(), RealmAction.MANAGE_MEMBERS, null, actor.hasPermissions(2), false, false, false);
    }
}
