package dev.garrivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

/** Jobs 10 and 11: what could not finish reaches its owner later, across a restart too. */
class RecoveryIT extends ServerTestBase {
    private static final String RECOVERED = "Items kept for you were returned to your inventory.";

    /**
     * The second give puts another set in storage. Shift-clicking slot 54 moves that helmet into
     * menu slot 0.
     */
    private Player fillMenu() {
        Player alex = wearing("Alex", "party_diamond");
        console("garrivia give Alex party_diamond");
        command(alex, "/partydiamond");
        alex.click(54, ClickType.SHIFT_LEFT);
        return alex;
    }

    // Time passes first, so only the join can deliver what is kept.
    private Player rejoin() {
        server.tick(3);
        Player alex = server.join("Alex");
        server.tick(3);
        return alex;
    }

    @Test
    void aPinataStoppedInFlightComesBackOnceAtTheNextJoin() throws Exception {
        start();
        ItemStack helmet = fillMenu().getOpenInventory().getTopInventory().getItem(0).clone();
        server.getPlayerExact("Alex").click(53, ClickType.LEFT);
        // Forty ticks is well inside the default 30 second countdown, so the pinata is still in
        // flight at the restart.
        server.tick(40);
        restart();
        Player alex = rejoin();
        assertEquals(RECOVERED, last(alex));
        assertTrue(helmet.isSimilar(alex.getInventory().getItem(0)), () -> alex.getInventory().getItem(0) + "");
        server.quit(alex);
        // A second join finds nothing owed, so the delivery happened once.
        Player again = rejoin();
        assertTrue(again.received().isEmpty());
        assertTrue(helmet.isSimilar(again.getInventory().getItem(0)));
        assertNull(again.getInventory().getItem(1));
    }

    @Test
    void aMenuOpenAtStopComesBackAtTheNextJoin() throws Exception {
        start();
        fillMenu();
        server.tick(2);
        restart();
        Player alex = rejoin();
        assertEquals(RECOVERED, last(alex));
        assertEquals("DIAMOND_HELMET x1 \"Party Diamond Helmet\"", alex.getInventory().getItem(0).toString());
    }

    @Test
    void aPlayerWhoQuitsWhileTheLaunchCommitsGetsTheItemsAtTheNextJoin() throws Exception {
        start();
        Player alex = fillMenu();
        alex.click(53, ClickType.LEFT);
        // Quitting before any tick passes means the launch never lifts off.
        server.quit(alex);
        server.tick(3);
        assertTrue(server.getWorlds().get(0).getEntities().isEmpty());
        assertEquals(RECOVERED, last(rejoin()));
    }

    @Test
    void escrowStillHeldAtARestartIsRecoveredForItsOwner() throws Exception {
        start();
        fillMenu().click(53, ClickType.LEFT);
        server.tick(4);
        // Copies the ledger while the batch is held and puts it back after the stop. The restart
        // then loads a batch that was still held.
        Path held = Files.copy(data("recovery.dat"), folder.resolve("held.dat"));
        server.stop();
        Files.copy(held, data("recovery.dat"), StandardCopyOption.REPLACE_EXISTING);
        start();
        assertEquals(RECOVERED, last(rejoin()));
    }

    @Test
    void anOrphanedCarrierIsRemovedAtEnable() throws Exception {
        // The server is built but not started, so the entities exist before the plugin enables.
        // Only the tagged one goes.
        server = new Server(folder.toFile());
        World world = server.getWorlds().get(0);
        Entity orphan = world.spawnEntity(new Location(world, 40D, 80D, -40D), EntityType.ARMOR_STAND);
        orphan.getPersistentDataContainer().set(NamespacedKey.fromString("garrivia:active-pinata"),
                PersistentDataType.BYTE, (byte) 1);
        Entity untagged = world.spawnEntity(new Location(world, 40D, 80D, -40D), EntityType.ARMOR_STAND);
        server.start(List.of(JAR));
        server.tick(2);
        assertFalse(orphan.isValid());
        assertTrue(untagged.isValid());
    }
}
