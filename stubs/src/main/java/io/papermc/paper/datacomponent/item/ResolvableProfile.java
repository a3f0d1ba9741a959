// Stand-in for Paper (stubs/), written from GarriVia's calls; not the real Paper API.
package io.papermc.paper.datacomponent.item;

import com.destroystokyo.paper.profile.ProfileProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** A head's profile: an id and properties such as its skin texture. */
public final class ResolvableProfile {
    private UUID uuid;
    private final List<ProfileProperty> properties = new ArrayList<>();

    public static ResolvableProfile resolvableProfile() {
        return new ResolvableProfile();
    }

    public ResolvableProfile uuid(UUID uuid) {
        this.uuid = uuid;
        return this;
    }

    public ResolvableProfile addProperty(ProfileProperty property) {
        properties.add(property);
        return this;
    }
}
