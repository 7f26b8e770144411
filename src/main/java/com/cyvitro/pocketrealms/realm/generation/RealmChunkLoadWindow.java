/*
 * Tracks chunks, by any key type, that realm generation asks for. The first request pins a key,
 * and each request reports whether the key is loaded. A key that stays unloaded for the timeout
 * throws. prune unpins keys that are not waiting and have gone untouched for the retention period,
 * and clear unpins everything. Time comes only from the supplied clock, in whatever unit it uses.
 */
package com.cyvitro.pocketrealms.realm.generation;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

/** Pins chunks requested during realm generation and releases them after a retention period. */
final class RealmChunkLoadWindow<K> {
    private final Map<K, Request> requests = new HashMap<>();
    private final Consumer<K> pin;
    private final Consumer<K> unpin;
    private final Predicate<K> loaded;
    private final LongSupplier clock;
    private final long timeout;
    private final long retention;

    /**
     * touched is the time of the last request. waitingSince is when the current unloaded streak
     * began.
     */
    private static final class Request {
        long touched;
        long waitingSince;
        boolean waiting;

        Request(long now) {
            this.touched = now;
            this.waitingSince = now;
            this.waiting = true;
        }
    }

    RealmChunkLoadWindow(
            Consumer<K> pin,
            Consumer<K> unpin,
            Predicate<K> loaded,
            LongSupplier clock,
            long timeout,
            long retention) {
        this.pin = pin;
        this.unpin = unpin;
        this.loaded = loaded;
        this.clock = clock;
        this.timeout = timeout;
        this.retention = retention;
    }

    boolean request(K key) {
        long now = clock.getAsLong();
        // Pinning happens only when the key is first added, so repeated requests never pin it
        // twice.
        Request request = requests.computeIfAbsent(key, ignored -> {
            pin.accept(key);
            return new Request(now);
        });
        request.touched = now;
        if (loaded.test(key)) {
            request.waiting = false;
            return true;
        }

        // A key seen loaded and then unloaded again restarts its wait. For example, with timeout
        // 100, loaded at 50 and unloaded at 60, it throws only from 160 on.
        if (!request.waiting) {
            request.waitingSince = now;
            request.waiting = true;
        }
        if (now - request.waitingSince >= timeout) {
            throw new IllegalStateException(
                    "Timed out loading realm generation chunk " + key);
        }
        return false;
    }

    void prune() {
        long now = clock.getAsLong();
        // Waiting entries are never pruned, so a key still loading keeps its pin until it is seen
        // loaded or clear runs.
        requests.entrySet().removeIf(entry -> {
            if (entry.getValue().waiting
                    || now - entry.getValue().touched < retention) {
                return false;
            }
            unpin.accept(entry.getKey());
            return true;
        });
    }

    void clear() {
        requests.keySet().forEach(unpin);
        requests.clear();
    }

    int size() {
        return requests.size();
    }
}
