// Stand-in for Paper (stubs/), written from GarriVia's calls; not the real Paper API.
package org.bukkit;

import java.util.Locale;

/** The materials GarriVia's files and tests use; max stack size, and whether it is an item. */
public enum Material {
    AIR(0),
    DIAMOND_HELMET(1), DIAMOND_CHESTPLATE(1), DIAMOND_LEGGINGS(1), DIAMOND_BOOTS(1),
    NETHERITE_HELMET(1), NETHERITE_CHESTPLATE(1), NETHERITE_LEGGINGS(1), NETHERITE_BOOTS(1),
    GOLDEN_HELMET(1), GOLDEN_CHESTPLATE(1), GOLDEN_LEGGINGS(1), GOLDEN_BOOTS(1),
    PLAYER_HEAD(64), ZOMBIE_HEAD(64), DIAMOND(64), GOLD_INGOT(64), EMERALD(64), ENDER_PEARL(16),
    BARRIER(64), LIME_DYE(64), GRAY_STAINED_GLASS_PANE(64);

    private final int maxStackSize;

    Material(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public boolean isAir() {
        return this == AIR;
    }

    /** Every material here can be held (AIR as the empty slot). */
    public boolean isItem() {
        return true;
    }

    /** Null for unknown names. */
    public static Material matchMaterial(String name) {
        try {
            return valueOf(name.toUpperCase(Locale.ROOT).replace("MINECRAFT:", ""));
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
