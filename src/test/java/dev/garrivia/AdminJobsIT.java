package dev.garrivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

/** Jobs 1 to 5: start, give, reload, create and tab completion. */
class AdminJobsIT extends ServerTestBase {
    @Test
    void startInstallsAndLoadsTheStarterSets() throws Exception {
        start();
        assertTrue(plugin().isEnabled());
        // A fresh data folder gets the three bundled sets, published as revision 1.
        assertPrinted(server.output(), "[GarriVia] Loaded 3 armor sets; revision 1.");
        for (String file : List.of("config.yml", "pinatas/party_diamond.yml",
                "pinatas/celestial_netherite.yml", "pinatas/royal_gold.yml")) {
            assertTrue(Files.exists(data(file)), file);
        }
        assertNotNull(server.getCommandMap().getCommand("dpinatas"));
    }

    @Test
    void aSetThatBreaksARuleStopsTheEnable() throws Exception {
        // Copies the bundled set with its schema version changed from 1 to 2. That single bad file
        // must stop the whole enable.
        install("pinatas/party_diamond.yml", "pinatas/party_diamond.yml", "schema-version: 1", "schema-version: 2");
        start();
        assertFalse(plugin().isEnabled());
        assertPrinted(server.output(), "GarriVia could not load a safe configuration");
        assertPrinted(server.output(), "party_diamond.yml: schema-version must be 1");
    }

    @Test
    void giveHandsTheTaggedSetToAnOnlinePlayer() throws Exception {
        start();
        Player alex = server.join("Alex");
        assertPrinted(console("garrivia give Alex party_diamond"), "Gave the Party Diamond Helmet set to Alex.");
        ItemStack helmet = alex.getInventory().getItem(0);
        ItemMeta meta = helmet.getItemMeta();
        // The set fills storage slots 0 to 3 in order, helmet first and boots last.
        assertEquals("DIAMOND_HELMET x1 \"Party Diamond Helmet\"", helmet.toString());
        assertEquals(2, meta.lore().size());
        assertEquals(List.of(1001F), meta.getCustomModelDataComponent().getFloats());
        assertEquals("garrivia:party_diamond", meta.getPersistentDataContainer()
                .get(NamespacedKey.fromString("garrivia:armor-id"), PersistentDataType.STRING));
        assertEquals("DIAMOND_BOOTS", alex.getInventory().getItem(3).getType().name());

        assertPrinted(console("garrivia give Nobody party_diamond"), "The player must be online.");
        assertPrinted(console("garrivia give Alex nope"), "Unknown armor_id: nope.");
        assertPrinted(console("garrivia give Alex"), "Usage: /garrivia give [player] [armor_id]");
    }

    @Test
    void reloadPublishesAGoodChangeAndKeepsTheOldRevisionOnABadOne() throws Exception {
        start();
        Player alex = server.join("Alex");
        // Renaming the label must change tab completion once the reload publishes.
        install("pinatas/party_diamond.yml", "pinatas/party_diamond.yml", "name: partydiamond", "name: partytime");
        assertPrinted(console("garrivia reload"), "Configuration reloaded: 3 armor sets.");
        assertEquals(List.of("partytime"), server.tabComplete(alex, "/party"));

        // A label that clashes with an existing command is rejected, and revision 2 stays live.
        install("pinatas/party_diamond.yml", "pinatas/party_diamond.yml", "name: partydiamond", "name: give");
        List<String> taken = console("garrivia reload");
        assertPrinted(taken, "keeping revision 2: Command /give already belongs to VanillaCommand");
        assertPrinted(taken, "The configuration was rejected and the previous one stays");

        // With no replacements the bundled set comes back unchanged, so only the broken royal_gold
        // file causes the rejection.
        install("pinatas/party_diamond.yml", "pinatas/party_diamond.yml");
        Files.writeString(data("pinatas/royal_gold.yml"), "id: [royal_gold");
        List<String> broken = console("garrivia reload");
        assertPrinted(broken, "keeping revision 2: Configuration rejected:");
        assertPrinted(broken, "royal_gold.yml: Invalid YAML");
        // After both rejections, the label from revision 2 still completes.
        assertEquals(List.of("partytime"), server.tabComplete(alex, "/party"));
    }

    @Test
    void aSecondRequestWhileOneRunsIsBusy() throws Exception {
        start();
        // Dispatched without the ticks that console adds, so the reload is still running when
        // create arrives.
        server.dispatchCommand(server.getConsoleSender(), "garrivia reload");
        assertPrinted(console("garrivia create ember"), "A reload or create is already running.");
        assertFalse(Files.exists(data("pinatas/ember.yml")));
    }

    @Test
    void createWritesASetFromTheTemplateThatWorksAtOnce() throws Exception {
        start();
        // The name is lower-cased. The new label works without a reload.
        assertPrinted(console("garrivia create Ember"), "Pinata ember created.");
        Player alex = wearing("Alex", "ember");
        command(alex, "/ember");
        assertNotNull(alex.getOpenInventory());

        // The duplicate check uses the lower-cased name, so "ember" clashes with the "Ember"
        // created above.
        assertPrinted(console("garrivia create ember"), "A pinata named ember already exists.");
        assertPrinted(console("garrivia create bad!name"), "Invalid pinata name bad!name");
    }

    @Test
    void tabCompletionOffersWordsPlayersIdsAndLabels() throws Exception {
        start();
        Player alex = server.join("Alex");
        // Only an operator gets the admin words and player names completed.
        console("op Alex");
        assertEquals(List.of("give"), server.tabComplete(alex, "/garrivia g"));
        assertEquals(List.of("Alex"), server.tabComplete(alex, "/garrivia give A"));
        assertEquals(List.of("royal_gold"), server.tabComplete(alex, "/dpinatas give Alex r"));
        assertEquals(List.of("celestial_netherite"), server.tabComplete(alex, "/pinata c"));
        // Labels are offered in this order.
        assertEquals(List.of("partydiamond", "pdiamond", "pinata"), server.tabComplete(alex, "/p"));
    }
}
