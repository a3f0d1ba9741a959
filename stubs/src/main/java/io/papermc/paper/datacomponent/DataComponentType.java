// Stand-in for Paper (stubs/), written from GarriVia's calls; not the real Paper API.
package io.papermc.paper.datacomponent;

/** Names a kind of data component an item can carry. */
public record DataComponentType<T>(String key) {
}
