package dev.garrivia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarFile;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/** Runs the packaged plugin jar on the stand-in server, in a folder of the test's own. */
abstract class ServerTestBase {
    /**
     * The jar path comes from the pluginJar system property, or target/GarriVia.jar if it is
     * unset.
     */
    static final File JAR = new File(System.getProperty("pluginJar", "target/GarriVia.jar"));

    @TempDir
    Path folder;
    Server server;

    Server start() throws Exception {
        server = new Server(folder.toFile());
        server.start(List.of(JAR));
        return server;
    }

    void restart() throws Exception {
        server.stop();
        start();
    }

    @AfterEach
    void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    JavaPlugin plugin() {
        // Only one jar is loaded, so the first plugin is this one.
        return server.getPluginManager().getPlugins().get(0);
    }

    Path data(String path) {
        return folder.resolve("plugins/GarriVia").resolve(path);
    }

    /** Writes a data folder file from one of the jar, with text replaced pair by pair. */
    void install(String target, String source, String... replacements) throws IOException {
        String text;
        try (JarFile jar = new JarFile(JAR)) {
            text = new String(jar.getInputStream(jar.getJarEntry(source)).readAllBytes(), StandardCharsets.UTF_8);
        }
        // Arguments come in pairs of old and new text, and each pair replaces every occurrence. An
        // odd count throws on the missing partner.
        for (int index = 0; index < replacements.length; index += 2) {
            text = text.replace(replacements[index], replacements[index + 1]);
        }
        Files.createDirectories(data(target).getParent());
        Files.writeString(data(target), text);
    }

    /** Runs a console line and returns what the server printed during it and the next ticks. */
    List<String> console(String line) {
        // Only lines printed after this point are returned.
        int before = server.output().size();
        server.dispatchCommand(server.getConsoleSender(), line);
        // Three ticks let work scheduled for the next tick run before the output is read.
        server.tick(3);
        List<String> output = server.output();
        return output.subList(before, output.size());
    }

    void command(Player player, String line) {
        player.chat(line);
        server.tick(3);
    }

    /** An operator who was given the set and wears it. */
    Player wearing(String name, String armorId) {
        Player player = server.join(name);
        console("op " + name);
        console("garrivia give " + name + " " + armorId);
        player.getInventory().wearArmorFromStorage();
        return player;
    }

    static String last(Player player) {
        // Throws if the player has received nothing.
        return player.received().get(player.received().size() - 1);
    }

    static void assertPrinted(List<String> lines, String text) {
        assertTrue(lines.stream().anyMatch(line -> line.contains(text)), () -> "\"" + text + "\" not in " + lines);
    }
}
