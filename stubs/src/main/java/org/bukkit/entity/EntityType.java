// Stand-in for Paper (stubs/), written from GarriVia's calls; not the real Paper API.
package org.bukkit.entity;

public enum EntityType { ARMOR_STAND, ITEM, PLAYER }
