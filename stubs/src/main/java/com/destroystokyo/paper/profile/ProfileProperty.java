// Stand-in for Paper (stubs/), written from GarriVia's calls; not the real Paper API.
package com.destroystokyo.paper.profile;

/** A named property of a player profile, such as its textures. */
public record ProfileProperty(String name, String value) {
}
