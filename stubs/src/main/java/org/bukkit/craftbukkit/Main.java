// Stand-in for Paper (stubs/), written from GarriVia's calls; not the real Paper API.
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;

/**
 * Starts the stand-in server: java -jar paper-stand-in.jar [server folder] [plugin jars...].
 * It ticks 20 times a second and reads console lines from standard input (help lists them);
 * the end of the input stops it.
 */
public final class Main {
    private static final String HELP = String.join("\n",
            "Console lines:",
            "  <command> [args]            a server or plugin command, as the console (give, op, stop, garrivia ...)",
            "  join <player> | quit <player>",
            "  as <player> <line>          the player types a line; /partydiamond runs a command",
            "  tab <player> <line>         what the player's tab key completes, e.g. tab Alex /garrivia g",
            "  wear <player>               puts on the armour in the player's inventory",
            "  click <player> <raw slot> [shift|double]   menu slots 0-53, the player's own 54-89",
            "  drag <player> <raw slot> <raw slot>...     spreads the cursor's stack",
            "  close <player> | inv <player> | entities",
            "  wait <seconds>              lets time pass before the next line");

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File(args.length > 0 ? args[0] : "."));
        // This stub takes the server folder and plugin jars as plain positional arguments, while
        // the real server reads named options and loads plugins from its plugins folder.
        server.start(Arrays.stream(args).skip(1).map(File::new).toList());
        BlockingQueue<Runnable> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> read(server, lines), "Console");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (server.isRunning()) {
            for (Runnable line = lines.poll(); line != null; line = lines.poll()) {
                line.run();
            }
            server.tick();
            next += 50_000_000L;
            Thread.sleep(Math.max(0L, (next - System.nanoTime()) / 1_000_000L));
        }
    }

    private static void read(Server server, BlockingQueue<Runnable> lines) {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                String command = line.stripLeading().startsWith("tab ") ? line.stripLeading() : line.trim();
                if (command.startsWith("wait ")) {
                    Thread.sleep((long) (Double.parseDouble(command.substring(5)) * 1000D));
                    continue;
                }
                CompletableFuture<Void> done = new CompletableFuture<>();
                lines.add(() -> {
                    try {
                        run(server, command);
                    } catch (RuntimeException exception) {
                        server.print("Could not do \"" + command + "\": " + exception.getMessage());
                    } finally {
                        done.complete(null);
                    }
                });
                done.join();
            }
        } catch (IOException | InterruptedException exception) {
            server.print("Console closed: " + exception.getMessage());
        }
        lines.add(server::stop);
    }

    private static void run(Server server, String line) {
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        server.print("> " + line);
        String[] words = line.split(" +", 3);
        Player player = words.length > 1 ? server.getPlayerExact(words[1]) : null;
        if (player == null && words.length > 1 && !words[0].equals("join")
                && Arrays.asList("quit", "as", "tab", "wear", "click", "drag", "close", "inv").contains(words[0])) {
            throw new IllegalArgumentException(words[1] + " is not online");
        }
        switch (words[0]) {
            case "help" -> server.print(HELP);
            case "join" -> server.join(words[1]);
            case "quit" -> server.quit(player);
            case "as" -> player.chat(words[2]);
            case "tab" -> server.print(String.valueOf(server.tabComplete(player, words[2])));
            case "wear" -> player.getInventory().wearArmorFromStorage();
            case "click" -> {
                String[] click = words[2].split(" +");
                player.click(Integer.parseInt(click[0]), click.length == 1 ? ClickType.LEFT
                        : click[1].equals("shift") ? ClickType.SHIFT_LEFT : ClickType.DOUBLE_CLICK);
            }
            case "drag" -> player.drag(Arrays.stream(words[2].split(" +")).map(Integer::valueOf)
                    .collect(Collectors.toSet()));
            case "close" -> player.closeInventory();
            case "inv" -> show(server, player);
            case "entities" -> server.getWorlds().get(0).getEntities().forEach(entity -> server.print("  " + entity));
            default -> server.dispatchCommand(server.getConsoleSender(), line.startsWith("/") ? line.substring(1) : line);
        }
    }

    private static void show(Server server, Player player) {
        Inventory menu = player.getOpenInventory() == null ? null : player.getOpenInventory().getTopInventory();
        PlayerInventory inventory = player.getInventory();
        server.print(player.getName() + " wears " + Arrays.toString(inventory.getArmorContents())
                + "; cursor: " + player.getItemOnCursor());
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) != null) {
                server.print("  slot " + slot + (menu == null ? "" : " (raw " + (menu.getSize() + slot) + ")")
                        + ": " + inventory.getItem(slot));
            }
        }
        if (menu != null) {
            server.print("Open menu \"" + Server.plain(menu.title()) + "\":");
            for (int slot = 0; slot < menu.getSize(); slot++) {
                if (menu.getItem(slot) != null) {
                    server.print("  raw " + slot + ": " + menu.getItem(slot));
                }
            }
        }
    }
}
