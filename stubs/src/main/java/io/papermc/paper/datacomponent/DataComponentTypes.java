// Stand-in for Paper (stubs/), written from GarriVia's calls; not the real Paper API.
package io.papermc.paper.datacomponent;

import io.papermc.paper.datacomponent.item.ResolvableProfile;

public final class DataComponentTypes {
    public static final DataComponentType<ResolvableProfile> PROFILE = new DataComponentType<>("minecraft:profile");

    private DataComponentTypes() {
    }
}
