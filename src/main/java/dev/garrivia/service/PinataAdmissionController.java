/*
 * Gates pinata starts under one ReentrantLock. tryAcquire checks the player's cooldown, then the
 * per-player active limit, then the global limit; on success it increments both counters and
 * returns a Lease whose single release decrements them. A player's state stays in the map while
 * they hold a reservation or their cooldown is running. A min-heap of cooldown deadlines lets
 * purgeExpiredCooldowns find entries to drop, and it runs on every acquire, release and
 * reconfigure using the injected clock.
 */
package dev.garrivia.service;

import java.time.Duration;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.LongSupplier;

/**
 * Thread-safe admission control for pinata starts: global and per-player active
 * limits plus a per-player cooldown. The clock can be supplied for testing.
 */
public final class PinataAdmissionController {
    /**
     * Cooldowns are capped at half the long range, which keeps now + cooldownNanos and deadline −
     * now differences well inside long arithmetic.
     */
    private static final long MAX_SAFE_COOLDOWN_NANOS = Long.MAX_VALUE >> 1;

    /** Zero intentionally means unlimited for both capacity dimensions. */
    private volatile int maxActiveGlobal;
    private volatile int maxActivePerPlayer;
    private volatile long cooldownNanos;

    private final LongSupplier nanoTime;
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * A player has an entry only while they hold an active reservation or an unexpired cooldown,
     * and every access happens under the lock.
     */
    private final Map<UUID, PlayerState> playerStates = new HashMap<>();
    /**
     * The heap is ordered by deadline, so the earliest expiry is at its head. Entries can be stale
     * once a player's cooldown is re-armed.
     */
    private final PriorityQueue<CooldownExpiry> cooldownExpiries = new PriorityQueue<>(
            Comparator.comparingLong(CooldownExpiry::deadlineNanos));

    /**
     * The total number of outstanding leases, guarded by the lock.
     */
    private int activeGlobal;
    /** Distinguishes reused UUID records and stale heap entries even at equal deadlines. */
    private long nextGeneration;

    public PinataAdmissionController(int maxActiveGlobal, int maxActivePerPlayer, Duration cooldown) {
        this(maxActiveGlobal, maxActivePerPlayer, cooldown, System::nanoTime);
    }

    PinataAdmissionController(
            int maxActiveGlobal,
            int maxActivePerPlayer,
            Duration cooldown,
            LongSupplier nanoTime) {
        this.nanoTime = Objects.requireNonNull(nanoTime, "nanoTime");
        // The constructor validates without locking because the object is not yet shared.
        applyConfiguration(maxActiveGlobal, maxActivePerPlayer, cooldown);
    }

    /** Applies new limits and cooldown without resetting active counts. */
    public void reconfigure(int maxActiveGlobal, int maxActivePerPlayer, Duration cooldown) {
        lock.lock();
        try {
            applyConfiguration(maxActiveGlobal, maxActivePerPlayer, cooldown);
            // Existing deadlines keep their stored values, so a new cooldown length only affects
            // later acquisitions.
            purgeExpiredCooldowns(nanoTime.getAsLong());
        } finally {
            lock.unlock();
        }
    }

    /**
     * Everything is validated before any field is assigned, so a rejected configuration leaves the
     * previous limits intact.
     */
    private void applyConfiguration(int maxActiveGlobal, int maxActivePerPlayer, Duration cooldown) {
        if (maxActiveGlobal < 0 || maxActivePerPlayer < 0) {
            throw new IllegalArgumentException("active limits cannot be negative");
        }
        Objects.requireNonNull(cooldown, "cooldown");
        if (cooldown.isNegative()) throw new IllegalArgumentException("cooldown cannot be negative");

        final long configuredCooldownNanos;
        try {
            // Duration.toNanos throws ArithmeticException once the value overflows a long, and it
            // is rethrown as the same IllegalArgumentException used for other bad input.
            configuredCooldownNanos = cooldown.toNanos();
        } catch (ArithmeticException exception) {
            throw new IllegalArgumentException("cooldown is too large", exception);
        }
        if (configuredCooldownNanos > MAX_SAFE_COOLDOWN_NANOS) {
            throw new IllegalArgumentException("cooldown is too large");
        }

        this.maxActiveGlobal = maxActiveGlobal;
        this.maxActivePerPlayer = maxActivePerPlayer;
        this.cooldownNanos = configuredCooldownNanos;
    }

    public Attempt tryAcquire(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        lock.lock();
        try {
            long now = nanoTime.getAsLong();
            purgeExpiredCooldowns(now);

            PlayerState state = playerStates.get(playerId);
            if (state != null) {
                // Deadlines are compared by subtraction, following nanoTime's rule that only
                // differences are meaningful; a deadline of 5000 with now at 3000 gives 2000 ns,
                // which is returned as retryAfterNanos.
                long cooldownRemaining = state.cooldownDeadlineNanos - now;
                // Because this checks the current cooldownNanos, reconfiguring to a zero cooldown
                // lifts cooldowns that were already recorded.
                if (cooldownNanos != 0 && cooldownRemaining > 0) {
                    return Attempt.denied(Result.COOLDOWN, cooldownRemaining);
                }
                if (maxActivePerPlayer != 0 && state.active >= maxActivePerPlayer) {
                    return Attempt.denied(Result.PLAYER_LIMIT, 0L);
                }
            }
            // The player checks run first, so a player in cooldown gets COOLDOWN even when the
            // global cap is reached. A limit of zero skips its check.
            if (maxActiveGlobal != 0 && activeGlobal >= maxActiveGlobal) {
                return Attempt.denied(Result.GLOBAL_LIMIT, 0L);
            }

            // State is created only after every check passes, so denials never add entries to the
            // map.
            if (state == null) {
                state = new PlayerState();
                playerStates.put(playerId, state);
            }
            activeGlobal++;
            state.active++;
            if (cooldownNanos != 0) {
                // Each successful start re-arms the cooldown from now; a 30-second cooldown at now
                // = 100 gives a deadline of 100 + 30,000,000,000.
                state.cooldownDeadlineNanos = now + cooldownNanos;
                // A fresh generation makes earlier heap entries for this player stop matching, so
                // they are discarded when they expire.
                state.cooldownGeneration = ++nextGeneration;
                cooldownExpiries.add(new CooldownExpiry(playerId, state.cooldownDeadlineNanos, state.cooldownGeneration));
            }
            return Attempt.success(new Lease(this, playerId));
        } finally {
            lock.unlock();
        }
    }

    public int activeGlobal() {
        lock.lock();
        try {
            return activeGlobal;
        } finally {
            lock.unlock();
        }
    }

    public int activeFor(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        lock.lock();
        try {
            PlayerState state = playerStates.get(playerId);
            return state == null ? 0 : state.active;
        } finally {
            lock.unlock();
        }
    }

    private void release(UUID playerId) {
        lock.lock();
        try {
            PlayerState state = playerStates.get(playerId);
            // This rejects a release with no matching reservation, keeping both counters from
            // going negative.
            if (state == null || state.active <= 0 || activeGlobal <= 0) {
                throw new IllegalStateException("Lease sin reserva activa para " + playerId);
            }
            state.active--;
            activeGlobal--;

            long now = nanoTime.getAsLong();
            // With no reservations left and either no cooldown or an expired one, the entry goes
            // now. Otherwise it waits for its heap entry. The two-argument remove deletes only
            // this exact state object.
            if (state.active == 0 && (cooldownNanos == 0 || state.cooldownDeadlineNanos - now <= 0)) {
                playerStates.remove(playerId, state);
            }
            purgeExpiredCooldowns(now);
        } finally {
            lock.unlock();
        }
    }

    private void purgeExpiredCooldowns(long now) {
        // The loop stops at the first unexpired deadline, since the heap is ordered. Each expired
        // entry is popped whether or not it still matches.
        while (!cooldownExpiries.isEmpty() && cooldownExpiries.peek().deadlineNanos - now <= 0) {
            CooldownExpiry expiry = cooldownExpiries.remove();
            PlayerState state = playerStates.get(expiry.playerId);
            // The state is removed only for the current cooldown (matching generation), with
            // nothing active and the deadline passed. A player still holding a lease keeps their
            // state, and release removes it later.
            if (state != null
                    && state.cooldownGeneration == expiry.generation
                    && state.active == 0
                    && state.cooldownDeadlineNanos - now <= 0) {
                playerStates.remove(expiry.playerId, state);
            }
        }
    }

    public enum Result {
        SUCCESS,
        GLOBAL_LIMIT,
        PLAYER_LIMIT,
        COOLDOWN
    }

    public record Attempt(Result result, Lease lease, long retryAfterNanos) {
        public Attempt {
            Objects.requireNonNull(result, "result");
            // SUCCESS must carry a lease, and every denial must carry none.
            if ((result == Result.SUCCESS) != (lease != null)) {
                throw new IllegalArgumentException("SUCCESS requires a lease and rejections must not include one");
            }
            // retryAfterNanos must be non-negative and may be nonzero only for COOLDOWN.
            if (retryAfterNanos < 0 || (result != Result.COOLDOWN && retryAfterNanos != 0)) {
                throw new IllegalArgumentException("retryAfterNanos only applies to COOLDOWN");
            }
        }

        public boolean successful() {
            return result == Result.SUCCESS;
        }

        private static Attempt success(Lease lease) {
            return new Attempt(Result.SUCCESS, lease, 0L);
        }

        private static Attempt denied(Result result, long retryAfterNanos) {
            return new Attempt(result, null, retryAfterNanos);
        }
    }

    /** Idempotent, owner-bound capacity reservation. */
    public static final class Lease implements AutoCloseable {
        private final PinataAdmissionController owner;
        private final UUID playerId;
        /**
         * This flag makes release idempotent for this lease across threads.
         */
        private final AtomicBoolean released = new AtomicBoolean();

        private Lease(PinataAdmissionController owner, UUID playerId) {
            this.owner = owner;
            this.playerId = playerId;
        }

        /**
         * Releases the active reservation at most once and returns whether this call did so.
         * Cooldown intentionally remains charged.
         */
        public boolean release() {
            // compareAndSet lets exactly one caller through; later calls return false without
            // touching the controller's counters.
            if (!released.compareAndSet(false, true)) return false;
            owner.release(playerId);
            return true;
        }

        public boolean isReleased() {
            return released.get();
        }

        @Override
        public void close() {
            // close makes a lease usable in try-with-resources and discards the boolean from
            // release.
            release();
        }
    }

    private static final class PlayerState {
        private int active;
        private long cooldownDeadlineNanos;
        /**
         * This generation is matched against CooldownExpiry.generation to tell the current
         * cooldown from stale heap entries.
         */
        private long cooldownGeneration;
    }

    private record CooldownExpiry(UUID playerId, long deadlineNanos, long generation) {
    }
}
