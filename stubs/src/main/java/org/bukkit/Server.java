// Stand-in for Paper (stubs/), written from GarriVia's calls; not the real Paper API.
package org.bukkit;

import com.destroystokyo.paper.event.server.AsyncTabCompleteEvent;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The stand-in server: one world, its players, the plugins of plugins/ and a tick loop that runs
 * the global, region and entity schedulers' tasks. Whoever calls tick() is the server thread;
 * async tasks run on a pool, and each tick waits for them first.
 */
public class Server {
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final File folder;
    private final List<String> output = new CopyOnWriteArrayList<>();
    private final CommandMap commandMap = new CommandMap();
    private final PluginManager pluginManager = new PluginManager(this);
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final World world = new World(this);
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private final Map<UUID, PlayerInventory> leftInventories = new ConcurrentHashMap<>();
    private final Set<String> operators = ConcurrentHashMap.newKeySet();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final List<ScheduledTask> tasks = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(run -> {
        Thread thread = new Thread(run, "Async Worker");
        thread.setDaemon(true);
        return thread;
    });
    private final GlobalRegionScheduler globalScheduler = new GlobalRegionScheduler(this);
    private final RegionScheduler regionScheduler = new RegionScheduler(this);
    private final AsyncScheduler asyncScheduler = new AsyncScheduler(this);
    private int asyncRunning;
    private volatile long currentTick;
    private volatile boolean running = true;

    public Server(File folder) {
        this.folder = folder;
        Bukkit.setServer(this);
        vanilla("give", "/give <player> <material> [amount]", (sender, args) -> {
            Player target = args.length < 2 ? null : getPlayerExact(args[0]);
            Material material = args.length < 2 ? null : Material.matchMaterial(args[1]);
            if (target == null || material == null || material.isAir() || !material.isItem()) {
                sender.sendMessage(Component.text("Usage: /give <player> <material> [amount] (the player online)"));
                return;
            }
            ItemStack stack = new ItemStack(material, args.length > 2 ? Integer.parseInt(args[2]) : 1);
            target.getInventory().addItem(stack).values()
                    .forEach(left -> world.dropItemNaturally(target.getLocation(), left));
            sender.sendMessage(Component.text("Gave " + stack + " to " + target.getName()));
        });
        vanilla("op", "/op <player>", (sender, args) -> {
            operators.add(args[0].toLowerCase(Locale.ROOT));
            sender.sendMessage(Component.text("Made " + args[0] + " a server operator"));
        });
        vanilla("stop", "/stop", (sender, args) -> stop());
    }

    /** The server's own commands, for operators. */
    private void vanilla(String name, String usage, BiConsumer<CommandSender, String[]> action) {
        commandMap.register(new VanillaCommand(name, usage, action));
    }

    private static final class VanillaCommand extends Command {
        private final String usage;
        private final BiConsumer<CommandSender, String[]> action;

        private VanillaCommand(String name, String usage, BiConsumer<CommandSender, String[]> action) {
            super(name, List.of(), "minecraft.command." + name);
            this.usage = usage;
            this.action = action;
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            if (!testPermission(sender)) {
                return true;
            }
            if (args.length == 0 && !getName().equals("stop")) {
                sender.sendMessage(Component.text("Usage: " + usage));
            } else {
                action.accept(sender, args);
            }
            return true;
        }
    }

    public static String plain(Component component) {
        return PLAIN.serialize(component);
    }

    /** Prints a console line; every line is also kept for output(). */
    public void print(String line) {
        output.add(line);
        System.out.println(line);
    }

    public List<String> output() {
        return List.copyOf(output);
    }

    public void log(String source, Level level, String message, Throwable thrown) {
        print("[" + source + "] " + (level == Level.INFO ? "" : level + ": ") + message);
        for (Throwable cause = thrown; cause != null; cause = cause.getCause()) {
            print("  " + cause);
        }
    }

    public File getPluginsFolder() {
        return new File(folder, "plugins");
    }

    /** Loads every jar of plugins/ and the given ones, then enables them. */
    public void start(List<File> jars) throws Exception {
        List<File> all = new ArrayList<>(jars);
        File[] installed = getPluginsFolder().listFiles((dir, name) -> name.endsWith(".jar"));
        all.addAll(Arrays.asList(installed == null ? new File[0] : installed));
        for (File jar : all) {
            JavaPlugin plugin = JavaPlugin.load(this, jar);
            JavaPlugin.<Map<String, Object>>map(plugin.getDescription().get("permissions")).forEach((permission, settings) ->
                    permissionDefaults.put(permission, String.valueOf(JavaPlugin.map(settings).getOrDefault("default", "op"))));
            pluginManager.addPlugin(plugin);
        }
        pluginManager.getPlugins().forEach(pluginManager::enablePlugin);
        print("Done: " + pluginManager.getPlugins().size() + " plugin(s)");
    }

    /** Disables the plugins, lets async work finish and ends the server. */
    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        print("Stopping the server");
        List<JavaPlugin> plugins = new ArrayList<>(pluginManager.getPlugins());
        Collections.reverse(plugins);
        plugins.forEach(pluginManager::disablePlugin);
        pool.shutdown();
        try {
            pool.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    public boolean isRunning() {
        return running;
    }

    public long currentTick() {
        return currentTick;
    }

    /** One tick: waits for async work, runs the tasks that are due, moves dropped items. */
    public void tick() {
        awaitAsync();
        List<ScheduledTask> due;
        synchronized (tasks) {
            due = List.copyOf(tasks);
        }
        for (ScheduledTask task : due) {
            boolean keep;
            try {
                keep = task.runIfDue(currentTick);
            } catch (RuntimeException exception) {
                log(task.getOwningPlugin().getName(), Level.SEVERE, "A task failed", exception);
                keep = false;
            }
            if (!keep) {
                synchronized (tasks) {
                    tasks.remove(task);
                }
            }
        }
        world.tick();
        currentTick++;
    }

    public void tick(int ticks) {
        for (int count = 0; count < ticks; count++) {
            tick();
        }
    }

    /** A task of the tick loop; null when its entity is already removed. */
    public ScheduledTask schedule(Plugin plugin, Object owner, Consumer<ScheduledTask> action, Runnable retired,
                                  long delay, long period) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException(plugin.getName() + " tried to schedule a task while disabled");
        }
        synchronized (tasks) {
            if (owner instanceof Entity entity && !entity.isValid()) {
                return null;
            }
            // A delay below one tick is raised to one tick here. Paper's delayed schedulers
            // instead reject a delay below one with an exception.
            ScheduledTask task = new ScheduledTask(plugin, owner, action, retired,
                    currentTick + Math.max(1L, delay), period);
            tasks.add(task);
            return task;
        }
    }

    public ScheduledTask async(Plugin plugin, Consumer<ScheduledTask> action) {
        ScheduledTask task = new ScheduledTask(plugin, null, action, null, 0L, 0L);
        synchronized (tasks) {
            asyncRunning++;
        }
        pool.execute(() -> {
            try {
                task.runIfDue(0L);
            } catch (RuntimeException exception) {
                log(plugin.getName(), Level.SEVERE, "An async task failed", exception);
            } finally {
                synchronized (tasks) {
                    asyncRunning--;
                    tasks.notifyAll();
                }
            }
        });
        return task;
    }

    /** Waits, ten seconds at most, until no async task runs. */
    public void awaitAsync() {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        synchronized (tasks) {
            while (asyncRunning > 0 && System.nanoTime() < deadline) {
                try {
                    tasks.wait(10L);
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** The entity's tasks end and their retired callbacks run. */
    public void retire(Entity entity) {
        List<ScheduledTask> owned = new ArrayList<>();
        synchronized (tasks) {
            tasks.removeIf(task -> task.owner() == entity && owned.add(task));
        }
        owned.forEach(ScheduledTask::cancel);
        owned.stream().map(ScheduledTask::retired).filter(Objects::nonNull).forEach(Runnable::run);
    }

    public void cancelTasks(Plugin plugin) {
        synchronized (tasks) {
            tasks.removeIf(task -> task.getOwningPlugin() == plugin);
        }
    }

    public Player join(String name) {
        // A returning player gets back only their inventory. Every join starts at the world spawn,
        // whereas the game restores a player's saved position.
        Player player = new Player(name, world.getSpawnLocation());
        PlayerInventory kept = leftInventories.remove(player.getUniqueId());
        if (kept != null) {
            player.getInventory().copyFrom(kept);
        }
        players.put(player.getUniqueId(), player);
        print(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** Closes the player's menu, fires PlayerQuitEvent and removes them; their inventory waits for their next join. */
    public void quit(Player player) {
        player.closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getUniqueId());
        leftInventories.put(player.getUniqueId(), player.getInventory());
        player.remove();
        print(player.getName() + " left the game");
    }

    /** A player's line that starts with /: PlayerCommandPreprocessEvent, then the command unless cancelled. */
    public void playerCommand(Player player, String line) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, line);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            dispatchCommand(player, event.getMessage().substring(1));
        }
    }

    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        Command command = commandMap.getCommand(words[0]);
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return false;
        }
        try {
            // Returns whatever execute returns, and turns an exception into a log entry, a message
            // to the sender and false. Bukkit's dispatchCommand returns true for any command it
            // finds, and throws a CommandException when the executor fails.
            return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException exception) {
            log("Server", Level.SEVERE, "Command /" + line + " failed", exception);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"));
            return false;
        }
    }

    /** Completes a command line that starts with /, as a player's client asks for it. */
    public List<String> tabComplete(Player player, String buffer) {
        String[] words = buffer.substring(1).split(" ", -1);
        List<String> completions;
        if (words.length == 1) {
            completions = commandMap.labels().stream()
                    .filter(label -> label.startsWith(words[0].toLowerCase(Locale.ROOT))
                            && commandMap.getCommand(label).permits(player))
                    .sorted().toList();
        } else {
            Command command = commandMap.getCommand(words[0]);
            completions = command == null ? List.of()
                    : command.tabComplete(player, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
        // Here the event fires on the calling thread, with the command's own completions already
        // filled in. Paper fires it off the main thread, before any synchronous command completion
        // has run.
        AsyncTabCompleteEvent event = new AsyncTabCompleteEvent(buffer, true, completions);
        pluginManager.callEvent(event);
        return event.isCancelled() ? List.of() : event.getCompletions();
    }

    public boolean isOp(String name) {
        return operators.contains(name.toLowerCase(Locale.ROOT));
    }

    /** "op" for a permission that no plugin.yml declares. */
    public String permissionDefault(String permission) {
        return permissionDefaults.getOrDefault(permission, "op");
    }

    public Collection<Player> getOnlinePlayers() {
        // Returns a copy taken at the time of the call, which does not reflect later joins or
        // quits, unlike CraftServer's live unmodifiable view.
        return List.copyOf(players.values());
    }

    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    public Player getPlayerExact(String name) {
        return players.values().stream().filter(player -> player.getName().equalsIgnoreCase(name))
                .findFirst().orElse(null);
    }

    public List<World> getWorlds() {
        return List.of(world);
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public CommandMap getCommandMap() {
        return commandMap;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return globalScheduler;
    }

    public RegionScheduler getRegionScheduler() {
        return regionScheduler;
    }

    public AsyncScheduler getAsyncScheduler() {
        return asyncScheduler;
    }
}
