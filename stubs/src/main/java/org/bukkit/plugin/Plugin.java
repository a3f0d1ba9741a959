// Stand-in for Paper (stubs/), written from GarriVia's calls; not the real Paper API.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    String getName();

    Server getServer();

    Logger getLogger();

    File getDataFolder();

    boolean isEnabled();
}
