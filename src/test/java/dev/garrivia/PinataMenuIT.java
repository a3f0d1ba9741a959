package dev.garrivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;

/** Jobs 6 to 9: open a pinata, fill its menu, give back and launch. */
class PinataMenuIT extends ServerTestBase {
    @Test
    void aLabelOpensTheMenuOnlyWithPermissionAndTheWholeSetWorn() throws Exception {
        start();
        Player bob = server.join("Bob");
        // The permission is checked before the worn set, so each refusal has its own message.
        command(bob, "/partydiamond");
        assertEquals("You may not use the Party Diamond Helmet pinata.", last(bob));
        console("op Bob");
        console("garrivia give Bob party_diamond");
        command(bob, "/partydiamond");
        assertEquals("Wear the full Party Diamond Helmet set to open its pinata.", last(bob));

        // Give leaves the pieces in storage. They must be moved onto the armor slots to count as
        // worn.
        bob.getInventory().wearArmorFromStorage();
        command(bob, "/pdiamond");
        Inventory menu = bob.getOpenInventory().getTopInventory();
        // Rows 0 to 44 take items. The bottom row holds cancel at 45, fillers from 46 to 52, and
        // launch at 53.
        assertEquals(54, menu.getSize());
        assertEquals(Material.BARRIER, menu.getItem(45).getType());
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, menu.getItem(52).getType());
        assertEquals(Material.LIME_DYE, menu.getItem(53).getType());
    }

    @Test
    void pinataOpensTheMenuById() throws Exception {
        start();
        Player alex = wearing("Alex", "royal_gold");
        command(alex, "/pinata royal_gold");
        assertNotNull(alex.getOpenInventory());
        alex.closeInventory();
        command(alex, "/pinata nope");
        // An unknown id prints the usage and opens no menu.
        assertEquals("/pinata <id>", last(alex));
        assertNull(alex.getOpenInventory());
    }

    @Test
    void itemsGoInByClickDragAndShiftAndComeBackOnCancelAndClose() throws Exception {
        start();
        Player alex = wearing("Alex", "party_diamond");
        console("give Alex diamond 64");
        console("give Alex gold_ingot 3");
        command(alex, "/partydiamond");
        // View slots from 54 up are the player's inventory. Slot 54 holds the 64 diamonds and 55
        // the 3 gold ingots.
        alex.click(54, ClickType.SHIFT_LEFT);
        alex.click(55, ClickType.LEFT);
        // A drag onto a control slot is refused, and the ingots stay on the cursor.
        alex.drag(Set.of(50));
        assertNotNull(alex.getItemOnCursor());
        // Three ingots over three slots put one in each and empty the cursor.
        alex.drag(Set.of(1, 2, 3));
        // Clicking a filler with an empty cursor must not pick it up.
        alex.click(46, ClickType.LEFT);
        assertNull(alex.getItemOnCursor());
        Inventory menu = alex.getOpenInventory().getTopInventory();
        assertEquals("DIAMOND x64", menu.getItem(0).toString());
        assertEquals(1, menu.getItem(3).getAmount());
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, menu.getItem(46).getType());

        // Cancel returns each stack to the slot it came from.
        alex.click(45, ClickType.LEFT);
        server.tick(3);
        assertNull(alex.getOpenInventory());
        assertEquals("DIAMOND x64", alex.getInventory().getItem(0).toString());
        assertEquals("GOLD_INGOT x3", alex.getInventory().getItem(1).toString());
        assertTrue(alex.received().contains("(action bar) Your items were returned."));

        command(alex, "/partydiamond");
        alex.click(54, ClickType.SHIFT_LEFT);
        // Closing the menu returns items just as cancel does.
        alex.closeInventory();
        assertEquals("DIAMOND x64", alex.getInventory().getItem(0).toString());
    }

    @Test
    void launchRefusesNoItemsTooManyTheCooldownAndThePlayerLimit() throws Exception {
        // With a limit of 64, the 64 diamonds plus 1 ingot make 65 and are refused.
        install("config.yml", "config.yml", "max-total-items: 2880", "max-total-items: 64");
        start();
        Player alex = wearing("Alex", "party_diamond");
        console("give Alex diamond 64");
        console("give Alex gold_ingot 1");
        command(alex, "/partydiamond");
        alex.click(53, ClickType.LEFT);
        assertEquals("Put some items in the pinata first.", last(alex));
        alex.click(54, ClickType.SHIFT_LEFT);
        alex.click(55, ClickType.SHIFT_LEFT);
        alex.click(53, ClickType.LEFT);
        assertEquals("That is too many items for one pinata.", last(alex));
        // Taking the ingot back and returning it to slot 55 leaves exactly 64.
        alex.click(1, ClickType.LEFT);
        alex.click(55, ClickType.LEFT);
        alex.click(53, ClickType.LEFT);
        server.tick(3);
        assertEquals("Your Party Diamond pinata is rising!", last(alex));

        // The first pinata sets a 15 second cooldown.
        command(alex, "/partydiamond");
        alex.click(55, ClickType.SHIFT_LEFT);
        alex.click(53, ClickType.LEFT);
        assertEquals("Wait 15 seconds before your next pinata.", last(alex));

        // With no cooldown, the first pinata still in the air hits a limit of one.
        install("config.yml", "config.yml", "cooldown-seconds: 15", "cooldown-seconds: 0",
                "max-active-per-player: 2", "max-active-per-player: 1");
        console("garrivia reload");
        alex.click(53, ClickType.LEFT);
        assertEquals("You already have as many pinatas in the air as you may.", last(alex));
    }

    @Test
    void aLaunchRisesCountsDownAndBurstsTheItemsOut() throws Exception {
        // Quick is a copy of party_diamond with a new id and label and a 2 second countdown. It
        // keeps the Party Diamond display name.
        install("pinatas/quick.yml", "pinatas/party_diamond.yml", "party_diamond", "quick",
                "partydiamond", "quick", "countdown-seconds: 30", "countdown-seconds: 2");
        start();
        Player alex = wearing("Alex", "quick");
        console("give Alex diamond 64");
        command(alex, "/quick");
        alex.click(54, ClickType.SHIFT_LEFT);
        alex.click(53, ClickType.LEFT);
        server.tick(4);
        assertNull(alex.getOpenInventory());
        assertPrinted(server.output(), "Alex launched a Party Diamond pinata!");
        World world = server.getWorlds().get(0);
        Entity carrier = world.getEntities().get(0);
        // The carrier starts at y 64.25, named for the seconds left.
        assertEquals("ARMOR_STAND \"2s\" at 0.50 64.25 2.50", carrier.toString());
        // The escrow is on disk while the pinata flies.
        assertFalse(Files.readString(data("recovery.dat")).isBlank());

        // At 20 ticks a second, one second raises it 10 blocks to y 74.25.
        server.tick(20);
        assertEquals("ARMOR_STAND \"1s\" at 0.50 74.25 2.50", carrier.toString());
        // After the burst only the dropped stack remains, it rests on the ground, and the ledger
        // is empty.
        server.tick(100);
        assertFalse(carrier.isValid());
        List<Entity> dropped = world.getEntities();
        assertEquals(1, dropped.size());
        Item diamonds = (Item) dropped.get(0);
        assertEquals("DIAMOND x64", diamonds.getItemStack().toString());
        assertEquals(World.GROUND_Y, diamonds.getLocation().getY());
        assertTrue(Files.readString(data("recovery.dat")).isBlank());
    }
}
