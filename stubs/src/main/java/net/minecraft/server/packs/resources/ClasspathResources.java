// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.jetbrains.annotations.Nullable;

/** The host's resource packs: the files under data/ and assets/ on the classpath, in folders and jars alike. */
public final class ClasspathResources {
    private ClasspathResources() {
    }

    /** The names of every file under the top folder, such as data/ns/recipe/x.json for "data". */
    public static Set<String> list(String top) {
        Set<String> names = new TreeSet<>();
        try {
            for (URL url : Collections.list(ClasspathResources.class.getClassLoader().getResources(top))) {
                if (url.getProtocol().equals("file")) {
                    Path root = Path.of(url.toURI());
                    try (Stream<Path> files = Files.walk(root)) {
                        files.filter(Files::isRegularFile)
                                .map(file -> top + "/" + root.relativize(file).toString().replace('\\', '/'))
                                .forEach(names::add);
                    }
                } else if (url.getProtocol().equals("jar")) {
                    JarURLConnection connection = (JarURLConnection) url.openConnection();
                    connection.setUseCaches(false);
                    try (JarFile jar = connection.getJarFile()) {
                        jar.stream().map(JarEntry::getName)
                                .filter(name -> name.startsWith(top + "/") && !name.endsWith("/"))
                                .forEach(names::add);
                    }
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException("Could not list " + top + " on the classpath", exception);
        } catch (URISyntaxException exception) {
            throw new IllegalStateException(exception);
        }
        return names;
    }

    /** The JSON object of a resource, or null where there is none. */
    @Nullable
    public static JsonObject json(String resource) {
        InputStream stream = ClasspathResources.class.getClassLoader().getResourceAsStream(resource);
        if (stream == null) {
            return null;
        }
        try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException exception) {
            throw new UncheckedIOException("Could not read " + resource, exception);
        }
    }
}
