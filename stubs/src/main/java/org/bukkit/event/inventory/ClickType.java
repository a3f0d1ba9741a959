// Stand-in for Paper (stubs/), written from GarriVia's calls; not the real Paper API.
package org.bukkit.event.inventory;

/** How a player clicked a slot: plain, with shift, or twice. */
public enum ClickType { LEFT, SHIFT_LEFT, DOUBLE_CLICK }
