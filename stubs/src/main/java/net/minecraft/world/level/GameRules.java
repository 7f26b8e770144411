// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/** A level's game rules; a rule never set holds its default. */
public class GameRules {
    public static final Key<BooleanValue> RULE_DOFIRETICK = new Key<>("doFireTick", true);
    public static final Key<BooleanValue> RULE_MOBGRIEFING = new Key<>("mobGriefing", true);
    public static final Key<BooleanValue> RULE_KEEPINVENTORY = new Key<>("keepInventory", false);
    public static final Key<BooleanValue> RULE_DOMOBSPAWNING = new Key<>("doMobSpawning", true);
    public static final Key<BooleanValue> RULE_DAYLIGHT = new Key<>("doDaylightCycle", true);
    public static final Key<BooleanValue> RULE_WEATHER_CYCLE = new Key<>("doWeatherCycle", true);
    public static final Key<BooleanValue> RULE_DO_PATROL_SPAWNING = new Key<>("doPatrolSpawning", true);
    public static final Key<BooleanValue> RULE_DO_TRADER_SPAWNING = new Key<>("doTraderSpawning", true);
    public static final Key<BooleanValue> RULE_DISABLE_RAIDS = new Key<>("disableRaids", false);
    public static final Key<BooleanValue> RULE_DOINSOMNIA = new Key<>("doInsomnia", true);
    public static final Key<BooleanValue> RULE_DROWNING_DAMAGE = new Key<>("drowningDamage", true);
    public static final Key<BooleanValue> RULE_FALL_DAMAGE = new Key<>("fallDamage", true);
    public static final Key<BooleanValue> RULE_FREEZE_DAMAGE = new Key<>("freezeDamage", true);
    public static final Key<IntegerValue> RULE_RANDOMTICKING = new Key<>("randomTickSpeed", 3);
    public static final Key<IntegerValue> RULE_MAX_ENTITY_CRAMMING = new Key<>("maxEntityCramming", 24);

    private final Map<Key<?>, Object> values = new HashMap<>();

    public boolean getBoolean(Key<BooleanValue> key) {
        return getRule(key).get();
    }

    public int getInt(Key<IntegerValue> key) {
        return getRule(key).get();
    }

    /** The rule's value holder, to read or set it. */
    @SuppressWarnings("unchecked")
    public <T> T getRule(Key<T> key) {
        return (T) values.computeIfAbsent(key, rule -> rule.defaultValue instanceof Boolean value
                ? new BooleanValue(value) : new IntegerValue((Integer) rule.defaultValue));
    }

    /** Identifies one rule by its name; T tells whether it holds a boolean or an integer. */
    public static final class Key<T> {
        private final String id;
        private final Object defaultValue;

        private Key(String id, Object defaultValue) {
            this.id = id;
            this.defaultValue = defaultValue;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    public static final class BooleanValue {
        private boolean value;

        private BooleanValue(boolean value) {
            this.value = value;
        }

        public boolean get() {
            return value;
        }

        public void set(boolean value, @Nullable MinecraftServer server) {
            // The server argument is ignored in this stub: only the value is stored. In Minecraft,
            // setting a rule with a server also runs that rule's change callback.
            this.value = value;
        }
    }

    public static final class IntegerValue {
        private int value;

        private IntegerValue(int value) {
            this.value = value;
        }

        public int get() {
            return value;
        }

        public void set(int value, @Nullable MinecraftServer server) {
            // Here too the server is ignored and no change callback runs, unlike Minecraft.
            this.value = value;
        }
    }
}
