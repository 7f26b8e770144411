// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraftforge.fml.config;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Every registered mod config, and the loading of those of one type from a folder. */
public class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigTracker.class);

    private final List<ModConfig> configs = new ArrayList<>();

    private ConfigTracker() {
    }

    synchronized void trackConfig(ModConfig config) {
        configs.add(config);
    }

    /**
     * Loads each config of the type from its file in the folder where the file is present, else
     * sets its defaults; the spec's values answer the loaded values from then on.
     */
    public synchronized void loadConfigs(ModConfig.Type type, Path configDir) {
        for (ModConfig config : configs) {
            if (config.getType() != type) {
                continue;
            }
            Path file = configDir.resolve(config.getFileName());
            if (!Files.isRegularFile(file)) {
                config.getSpec().acceptConfig(null);
                LOGGER.debug("No config file {}; using the defaults", file);
                continue;
            }
            try (Reader reader = Files.newBufferedReader(file)) {
                CommentedConfig data = TomlFormat.instance().createParser().parse(reader);
                config.getSpec().acceptConfig(data);
                LOGGER.info("Loaded {} config {}", type, file);
            } catch (IOException | RuntimeException exception) {
                throw new IllegalStateException("Could not read config file " + file, exception);
            }
        }
    }
}
