// Stand-in for Paper (stubs/), written from GarriVia's calls; not the real Paper API.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

/** An online player; what they are sent is printed with their name and kept in received(). */
public class Player extends HumanEntity implements CommandSender {
    private final List<String> received = new CopyOnWriteArrayList<>();

    public Player(String name, Location location) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name, location);
    }

    @Override
    public EntityType getType() {
        return EntityType.PLAYER;
    }

    public boolean isOp() {
        return getServer().isOp(getName());
    }

    /** Declared defaults of plugin.yml; an undeclared permission is for operators. */
    @Override
    public boolean hasPermission(String permission) {
        return switch (getServer().permissionDefault(permission)) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !isOp();
            default -> isOp();
        };
    }

    @Override
    public void sendMessage(Component message) {
        receive(Server.plain(message));
    }

    public void sendActionBar(Component message) {
        receive("(action bar) " + Server.plain(message));
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        receive("(sound) " + sound.key());
    }

    /** A line typed in chat; one that starts with / is a command. */
    public void chat(String line) {
        if (line.startsWith("/")) {
            getServer().playerCommand(this, line);
        } else {
            getServer().print("<" + getName() + "> " + line);
        }
    }

    public List<String> received() {
        return received;
    }

    private void receive(String line) {
        received.add(line);
        getServer().print("[" + getName() + "] " + line);
    }
}
