// Stand-in for Paper (stubs/), written from GarriVia's calls; not the real Paper API.
package org.bukkit;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Stream;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** A flat world: the ground is at y 64, players spawn on it. */
public class World {
    public static final double GROUND_Y = 64D;

    private final Server server;
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private Particle lastParticle;
    private long lastParticleTick = -1L;

    public World(Server server) {
        this.server = server;
    }

    public Server getServer() {
        return server;
    }

    public int getMaxHeight() {
        return 320;
    }

    public Location getSpawnLocation() {
        return new Location(this, 0.5D, GROUND_Y, 0.5D);
    }

    public List<Entity> getEntities() {
        return List.copyOf(entities);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public Entity spawnEntity(Location location, EntityType type) {
        // Only armor stands can be spawned here, and any other type throws. Bukkit's World spawns
        // any spawnable entity type.
        if (type != EntityType.ARMOR_STAND) {
            throw new IllegalArgumentException("Cannot spawn " + type);
        }
        ArmorStand stand = new ArmorStand(location);
        entities.add(stand);
        return stand;
    }

    public Item dropItem(Location location, ItemStack stack) {
        Item item = new Item(location, stack);
        entities.add(item);
        return item;
    }

    public Item dropItemNaturally(Location location, ItemStack stack) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        return dropItem(location.clone().add(random.nextDouble(-0.25D, 0.25D), 0D,
                random.nextDouble(-0.25D, 0.25D)), stack);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Only prints a console line, whereas Bukkit's World plays the sound to players nearby.
        server.print("(sound) " + sound.key() + " at " + location);
    }

    /** Printed once a tick for each kind of particle. */
    public void spawnParticle(Particle particle, double x, double y, double z, int count,
                              double offsetX, double offsetY, double offsetZ, double extra) {
        // Only prints a line, skipping a repeat of the last printed kind within the same tick.
        // Bukkit sends the particles to nearby players instead.
        if (particle != lastParticle || server.currentTick() != lastParticleTick) {
            lastParticle = particle;
            lastParticleTick = server.currentTick();
            server.print("(particles) " + particle + " around " + new Location(this, x, y, z));
        }
    }

    /** The chunks around the spawn and those that hold entities. */
    public Chunk[] getLoadedChunks() {
        return Stream.concat(Stream.of(new Chunk(this, 0, 0)), entities.stream()
                        .map(entity -> new Chunk(this, chunkOf(entity.getLocation().getX()),
                                chunkOf(entity.getLocation().getZ()))))
                .distinct().toArray(Chunk[]::new);
    }

    static int chunkOf(double coordinate) {
        return (int) Math.floor(coordinate) >> 4;
    }

    /** Dropped items fall. */
    public void tick() {
        entities.forEach(entity -> {
            if (entity instanceof Item item) {
                item.fall(GROUND_Y);
            }
        });
    }
}
