package dev.garrivia.service;

import dev.garrivia.GarriViaPlugin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.inventory.ItemStack;

/**
 * Durable escrow ledger in the data folder: items of a launch are held while the pinata flies,
 * and items owed back to a player stay recoverable until they are delivered. Every change is on
 * disk before the method returns.
 */
public final class RecoveryStore {
    /**
     * Recovery ledger file in the plugin's data folder. The file's form is one line per batch: id,
     * owner, then each item as Base64 bytes, separated by spaces.
     */
    private final Path file;
    // Held batches belong to pinatas in flight; the others are owed to their owner.
    private final Map<UUID, Batch> batches = new LinkedHashMap<>();
    /**
     * Ids of batches handed out in a Claim. This set lives only in memory, so after a restart
     * those batches are owed again until a delivery completes.
     */
    private final Set<UUID> claimed = new HashSet<>();

    private record Batch(UUID id, UUID owner, boolean held, List<ItemStack> items) {
        private Batch {
            // Items are cloned on the way in, so later changes to the caller's stacks never reach
            // the ledger.
            items = items.stream().map(ItemStack::clone).toList();
        }
    }

    /** All recoverable items of one player, taken out of reach of other deliveries until released. */
    public record Claim(UUID playerId, List<UUID> batchIds, List<ItemStack> items) {
        @Override
        public List<ItemStack> items() {
            // Each call returns fresh copies, so a delivery cannot alter the claimed stacks.
            return items.stream().map(ItemStack::clone).toList();
        }
    }

    public RecoveryStore(GarriViaPlugin plugin) {
        this.file = plugin.getDataFolder().toPath().resolve("recovery.dat");
    }

    /** Reads the ledger; batches still held belonged to pinatas that never finished and become recoverable. */
    public synchronized void load() throws IOException {
        // Clearing first means a second load replaces the ledger rather than adding to it.
        batches.clear();
        claimed.clear();
        if (Files.notExists(file)) {
            return;
        }
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank()) {
                continue;
            }
            // Base64 never contains a space, so splitting on spaces keeps items whole. A batch
            // with no items has only the id and owner.
            String[] fields = line.split(" ");
            UUID id = UUID.fromString(fields[0]);
            // The file holds no held flag, so every loaded batch is recoverable. A pinata cut
            // short by a stop is owed to its owner.
            batches.put(id, new Batch(id, UUID.fromString(fields[1]), false, Arrays.stream(fields).skip(2)
                    .map(item -> ItemStack.deserializeBytes(Base64.getDecoder().decode(item)))
                    .toList()));
        }
        // Rewrites the ledger in the form save produces, for example dropping blank lines.
        save();
    }

    /**
     * Skips held and claimed batches. The set keeps each player once, in ledger order.
     */
    public synchronized Set<UUID> pendingPlayerIds() {
        return batches.values().stream()
                .filter(batch -> !batch.held() && !claimed.contains(batch.id()))
                .map(Batch::owner)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /** Records a payout's items before they leave the menu. */
    public synchronized void hold(UUID playerId, UUID payoutId, List<ItemStack> items) throws IOException {
        // A payout id already in the ledger has its batch replaced.
        change(() -> batches.put(payoutId, new Batch(payoutId, playerId, true, items)));
    }

    /** The payout was released into the world: forget it. */
    public synchronized void completeBatch(UUID playerId, UUID payoutId) throws IOException {
        // Removing an id that is not there still rewrites the file.
        change(() -> batches.remove(payoutId));
    }

    /** The payout failed: its items are the owner's to recover. */
    public synchronized void recover(UUID playerId, UUID payoutId, List<ItemStack> items) throws IOException {
        change(() -> batches.put(payoutId, new Batch(payoutId, playerId, false, items)));
    }

    /** Items to give back to the player later. */
    public synchronized void deposit(UUID playerId, List<ItemStack> items) throws IOException {
        // A fresh random id means deposits never replace one another.
        recover(playerId, UUID.randomUUID(), items);
    }

    public synchronized Optional<Claim> claim(UUID playerId) {
        List<Batch> owed = batches.values().stream()
                .filter(batch -> batch.owner().equals(playerId) && !batch.held() && !claimed.contains(batch.id()))
                .toList();
        if (owed.isEmpty()) {
            return Optional.empty();
        }
        List<UUID> ids = owed.stream().map(Batch::id).toList();
        // Marking is not written to disk. It only keeps a second claim from handing out the same
        // batches.
        claimed.addAll(ids);
        return Optional.of(new Claim(playerId, ids,
                owed.stream().flatMap(batch -> batch.items().stream()).toList()));
    }

    /** The delivery failed: the items are recoverable again. */
    public synchronized void release(Claim claim) {
        // Nothing to write: the batches never left the ledger.
        claimed.removeAll(claim.batchIds());
    }

    /** The items were delivered. */
    public synchronized void complete(Claim claim) throws IOException {
        change(() -> claim.batchIds().forEach(batches::remove));
        // If the write throws, this line is skipped and the batches stay claimed until release.
        claimed.removeAll(claim.batchIds());
    }

    // Applies the change and writes the ledger; if the write fails, the change is undone.
    private void change(Runnable mutation) throws IOException {
        // A shallow copy is enough, because batches are immutable records.
        Map<UUID, Batch> previous = new LinkedHashMap<>(batches);
        mutation.run();
        try {
            save();
        } catch (IOException | RuntimeException exception) {
            batches.clear();
            batches.putAll(previous);
            // Rethrown after the rollback, so memory matches the file and the caller learns the
            // change did not happen.
            throw exception;
        }
    }

    // Written to a temporary file and moved over the ledger atomically.
    private void save() throws IOException {
        // An empty ledger writes an empty file.
        StringBuilder text = new StringBuilder();
        for (Batch batch : batches.values()) {
            text.append(batch.id()).append(' ').append(batch.owner());
            for (ItemStack item : batch.items()) {
                text.append(' ').append(Base64.getEncoder().encodeToString(item.serializeAsBytes()));
            }
            text.append('\n');
        }
        Files.createDirectories(file.getParent());
        // The temporary file is made in the same folder, so the move stays on one file system.
        Path temporary = Files.createTempFile(file.getParent(), "recovery-", ".tmp");
        try {
            // SYNC puts the bytes on disk before the move makes them the ledger.
            Files.writeString(temporary, text, StandardCharsets.UTF_8, StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.SYNC);
            try {
                Files.move(temporary, file, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException exception) {
                // This fallback replaces the ledger without the atomic guarantee.
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move nothing is left here. This only removes the file when a
            // write or move failed.
            Files.deleteIfExists(temporary);
        }
    }
}
