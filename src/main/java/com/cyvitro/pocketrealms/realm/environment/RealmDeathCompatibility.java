/*
 * Returns true when any configured mod id is loaded, so death rules defer to that mod; an empty
 * list never defers.
 */
package com.cyvitro.pocketrealms.realm.environment;

import java.util.List;
import java.util.function.Predicate;

final class RealmDeathCompatibility {
    static boolean defers(List<? extends String> configuredMods, Predicate<String> loaded) {
        return configuredMods.stream().anyMatch(loaded);
    }

    private RealmDeathCompatibility() {}
}
