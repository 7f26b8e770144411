/*
 * Keeps the newest scene snapshot per display id, capped at sixteen ids, evicting the id that
 * arrived first; every method synchronizes on the class.
 */
package com.cyvitro.pocketrealms.client.snapshot;

import com.cyvitro.pocketrealms.snapshot.network.MiniatureSceneSnapshot;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/** Bounded latest-generation cache of linked miniature scenes. */
public final class ClientMiniatureSceneCache {
    private static final int MAX_SCENES = 16;
    /** In the order the display ids first arrived, so the first key is the oldest. */
    private static final Map<UUID, MiniatureSceneSnapshot> SCENES = new LinkedHashMap<>();

    public static synchronized void put(MiniatureSceneSnapshot scene) {
        // Eviction happens only for an unseen id and before the game-time check, so that newcomer
        // is always stored, while re-putting a known id never evicts.
        if (SCENES.size() >= MAX_SCENES && !SCENES.containsKey(scene.displayId())) {
            UUID oldest = SCENES.keySet().iterator().next();
            SCENES.remove(oldest);
        }
        MiniatureSceneSnapshot current = SCENES.get(scene.displayId());
        // An equal or older game time leaves the stored scene in place.
        if (current == null || scene.gameTime() > current.gameTime()) {
            SCENES.put(scene.displayId(), scene);
        }
    }

    public static synchronized Optional<MiniatureSceneSnapshot> get(UUID displayId) {
        return Optional.ofNullable(SCENES.get(displayId));
    }

    public static synchronized void clear() {
        SCENES.clear();
    }

    private ClientMiniatureSceneCache() {}
}
