// Stand-in for Paper (stubs/), written from GarriVia's calls; not the real Paper API.
package org.bukkit;

import org.bukkit.entity.Entity;

/** A 16 by 16 column of a world. */
public record Chunk(World world, int x, int z) {
    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public Entity[] getEntities() {
        return world.getEntities().stream()
                .filter(entity -> World.chunkOf(entity.getLocation().getX()) == x
                        && World.chunkOf(entity.getLocation().getZ()) == z)
                .toArray(Entity[]::new);
    }
}
