/*
 * Runs a timed pinata that lifts a player's payout into the air and then scatters it as items.
 * launch clones the drops, registers an ActivePinata under its payout id and hands spawning to the
 * region scheduler at a point in front of the player. The spawned invisible armor stand ticks on
 * its own entity scheduler: it climbs for the first second, then spins and counts down, and at the
 * end it drops the items and marks the escrow batch complete off-thread. Every exit path goes
 * through one compare-and-set settlement flag, so a payout is settled once, either by dropping
 * items or by queueing recovery. shutdown stops admissions and writes recovery on the calling
 * thread.
 */
package dev.garrivia.service;

import com.destroystokyo.paper.profile.ProfileProperty;

import dev.garrivia.GarriViaPlugin;
import dev.garrivia.config.RuntimeConfig;
import dev.garrivia.model.ArmorSet;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.ResolvableProfile;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

public final class PinataService {
  /**
   * Converts countdownSeconds into totalTicks, and sets the 20-tick spacing of countdown effects.
   */
  private static final int TICKS_PER_SECOND = 20;
  /**
   * The carrier rises only while elapsed ticks are at most this value, which is the first second.
   */
  private static final int ASCENT_TICKS = 20;
  /**
   * Blocks climbed during the ascent; the spawn height check adds a further 2-block margin on top
   * of it.
   */
  private static final double FLIGHT_HEIGHT = 10.0D;
  /**
   * Lifts the particle ring from the stand's feet up to where its helmet is drawn.
   */
  private static final double HEAD_CENTER_OFFSET_Y = 1.75D;

  private final GarriViaPlugin plugin;

  private final RecoveryStore recoveryStore;

  private final PinataAdmissionController admissionController;

  /**
   * Keyed by payout id; putIfAbsent in launch rejects a second launch for the same id.
   */
  private final ConcurrentHashMap<UUID, ActivePinata> activePinatas = new ConcurrentHashMap<>();

  /**
   * Set false only by shutdown; both tryReserve and launch read it, so a reservation made just
   * before shutdown still fails at launch.
   */
  private final AtomicBoolean accepting = new AtomicBoolean(true);

  private final NamespacedKey carrierKey;

  private final NamespacedKey payoutKey;

  private final NamespacedKey dropIndexKey;

  /**
   * Copied into each ActivePinata at launch, so reconfigure only changes pinatas launched
   * afterwards.
   */
  private volatile int animationPeriodTicks;

  public PinataService(
      final GarriViaPlugin plugin,
      final RecoveryStore recoveryStore,
      final RuntimeConfig.Limits limits) {
    this.plugin = plugin;
    this.recoveryStore = recoveryStore;
    this.admissionController =
        new PinataAdmissionController(
            limits.maxActiveGlobal(),
            limits.maxActivePerPlayer(),
            Duration.ofSeconds(limits.cooldownSeconds()));
    this.animationPeriodTicks = limits.animationPeriodTicks();
    this.carrierKey = new NamespacedKey(plugin, "active-pinata");
    this.payoutKey = new NamespacedKey(plugin, "payout-id");
    this.dropIndexKey = new NamespacedKey(plugin, "drop-index");
  }

  public void reconfigure(final RuntimeConfig.Limits limits) {
    admissionController.reconfigure(
        limits.maxActiveGlobal(),
        limits.maxActivePerPlayer(),
        Duration.ofSeconds(limits.cooldownSeconds()));
    animationPeriodTicks = limits.animationPeriodTicks();
  }

  /**
   * While shut down, answers GLOBAL_LIMIT with a null lease and zero instead of consulting the
   * controller.
   */
  public PinataAdmissionController.Attempt tryReserve(final UUID playerId) {
    if (!accepting.get()) {
      return new PinataAdmissionController.Attempt(
          PinataAdmissionController.Result.GLOBAL_LIMIT, null, 0L);
    }
    return admissionController.tryAcquire(playerId);
  }

  public int activeCount() {
    return admissionController.activeGlobal();
  }

  /**
   * Expects a lease from tryReserve. Returns false when the service is shut down, the payout id is
   * already active, or scheduling throws; in each case refund has already released the lease and
   * queued recovery of the drops.
   */
  public boolean launch(
      final Player player,
      final ArmorSet.PinataSettings settings,
      final List<ItemStack> sourceDrops,
      final UUID payoutId,
      final PinataAdmissionController.Lease lease) {
    // Cloning detaches the payout from later changes to the caller's stacks.
    final List<ItemStack> drops = sourceDrops.stream().map(ItemStack::clone).toList();
    final Location origin = frontOf(player);
    final ActivePinata active =
        new ActivePinata(
            payoutId,
            player.getUniqueId(),
            player.getName(),
            origin,
            drops,
            settings,
            lease,
            animationPeriodTicks);
    if (!accepting.get() || activePinatas.putIfAbsent(payoutId, active) != null) {
      active.refund("service unavailable");
      return false;
    }
    try {
      plugin
          .getServer()
          .getRegionScheduler()
          .execute(plugin, origin, () -> spawnAndSchedule(active));
      return true;
    } catch (final RuntimeException exception) {
      plugin
          .getLogger()
          .warning("Could not schedule pinata " + payoutId + ": " + exception.getMessage());
      active.refund("region scheduling failure");
      return false;
    }
  }

  /**
   * Iterates over a snapshot, because each refund removes its own entry from the map.
   */
  public void shutdown() {
    accepting.set(false);
    for (final ActivePinata active : List.copyOf(activePinatas.values())) {
      active.refundSynchronouslyForShutdown();
    }
    activePinatas.clear();
  }

  /**
   * Each loaded chunk is scanned on its own region thread, addressed by the chunk's centre block;
   * for example chunk x=3 maps to block x 3·16+8 = 56.
   */
  public void cleanupOrphanedCarriers() {
    for (final World world : plugin.getServer().getWorlds()) {
      for (final Chunk chunk : world.getLoadedChunks()) {
        final Location regionLocation =
            new Location(world, (chunk.getX() << 4) + 8D, 0D, (chunk.getZ() << 4) + 8D);
        plugin
            .getServer()
            .getRegionScheduler()
            .execute(
                plugin,
                regionLocation,
                () -> {
                  for (final Entity entity : chunk.getEntities()) {
                    if (entity
                        .getPersistentDataContainer()
                        .has(carrierKey, PersistentDataType.BYTE)) {
                      entity.remove();
                    }
                  }
                });
      }
    }
  }

  /**
   * Runs on the region thread that owns origin. A failure after the stand exists removes the stand
   * before refunding.
   */
  private void spawnAndSchedule(final ActivePinata active) {
    try {
      final Location origin = active.origin;
      // Example: origin y 310 in a world with max height 320 gives 310+10+2 = 322 ≥ 320, so the
      // pinata is refunded before anything spawns.
      if (origin.getY() + FLIGHT_HEIGHT + 2D >= origin.getWorld().getMaxHeight()) {
        active.refund("height outside world bounds");
        return;
      }
      final ArmorStand carrier =
          (ArmorStand) origin.getWorld().spawnEntity(origin, EntityType.ARMOR_STAND);
      carrier.setGravity(false);
      carrier.setInvulnerable(true);
      carrier.setVisible(false);
      carrier.setBasePlate(false);
      carrier.setArms(false);
      // Not persistent, so the stand is not saved with its chunk; the carrierKey marker lets
      // cleanupOrphanedCarriers find any stand still loaded.
      carrier.setPersistent(false);
      carrier
          .getPersistentDataContainer()
          .set(carrierKey, PersistentDataType.BYTE, (byte) 1);
      carrier
          .getPersistentDataContainer()
          .set(payoutKey, PersistentDataType.STRING, active.payoutId.toString());
      carrier.getEquipment().setHelmet(createHead(active.settings.head()));
      carrier.customName(active.settings.countdownLabel(active.settings.countdownSeconds()));
      carrier.setCustomNameVisible(true);
      active.bindCarrier(carrier);
      playSound(origin, active.settings.launchSound());
      plugin.broadcastTemplate(active.settings.messages().launchedGlobal(), active.playerName);
      // The ten-second announcement is sent here only for a countdown of exactly 10; longer
      // countdowns send it from tick when 10 seconds remain.
      if (active.settings.countdownSeconds() == 10) {
        plugin.broadcastTemplate(active.settings.messages().tenSecondsGlobal(), active.playerName);
      }
      // The retired callback runs if the stand is removed or unloaded before the task ends; refund
      // does nothing if settlement was already claimed.
      final ScheduledTask task =
          carrier
              .getScheduler()
              .runAtFixedRate(
                  plugin,
                  scheduledTask -> tick(active, scheduledTask),
                  () -> active.refund("entity retired"),
                  active.periodTicks,
                  active.periodTicks);
      if (task == null) {
        carrier.remove();
        active.refund("entity scheduler rejected task");
        return;
      }
      active.bindTask(task);
    } catch (final RuntimeException exception) {
      plugin
          .getLogger()
          .warning(
              "Pinata spawn failed for " + active.payoutId + ": " + exception.getMessage());
      active.removeCarrierIfOwned();
      active.refund("exception during spawn");
    }
  }

  /**
   * Each run moves elapsed time forward by the period. Example: a 5 s countdown gives totalTicks
   * 100; with period 4, effects fire at 20, 40, 60 and 80, and 100 releases the drops. With period
   * 3 only 60 is a multiple of 20 that gets hit, so the other countdown effects are skipped.
   */
  private void tick(final ActivePinata active, final ScheduledTask scheduledTask) {
    final ArmorStand carrier = active.carrier;
    if (carrier == null || !carrier.isValid()) {
      scheduledTask.cancel();
      active.refund("invalid carrier");
      return;
    }
    // Marks the window after the settlement claim in which drops are being spawned, so the catch
    // block can tell that failure apart from the others.
    boolean releasing = false;
    try {
      final int tick = active.advanceTicks();
      active.advanceAnimation(carrier, tick);

      if (tick >= active.totalTicks) {
        scheduledTask.cancel();
        // Fails when a refund, for example from the retired callback, already settled this pinata.
        if (!active.claimSettlement()) {
          return;
        }
        releasing = true;
        playSound(active.animationLocation, active.settings.releaseSound());
        // When this throws, the items it spawned are removed and the catch block refunds the whole
        // list, because the claim is already held.
        releaseDropsAtomically(active.animationLocation, active.drops, active.payoutId);
        releasing = false;
        carrier.remove();
        active.finishLeaseAndRemove();
        completeEscrowAsync(active.ownerId, active.payoutId, 1);
        return;
      }
      if (isCountdownEffectTick(tick, active.totalTicks)) {
        // Integer seconds left; for example totalTicks 200 at tick 40 gives 160/20 = 8.
        final int remaining = Math.max(0, (active.totalTicks - tick) / TICKS_PER_SECOND);
        carrier.customName(active.settings.countdownLabel(remaining));
        final Location location = active.animationLocation;
        spawnCircularParticles(location, active.settings);
        playSound(location, active.settings.airSound());
        if (remaining == 10 && active.settings.countdownSeconds() > 10) {
          plugin.broadcastTemplate(active.settings.messages().tenSecondsGlobal(), active.playerName);
        }
      }
    } catch (final RuntimeException exception) {
      scheduledTask.cancel();
      plugin
          .getLogger()
          .warning("Pinata error for " + active.payoutId + ": " + exception.getMessage());
      active.removeCarrierIfOwned();
      // Three cases: failure while releasing means a refund under the held claim; failure after
      // release, with items already in the world, only frees the lease; failure before settlement
      // is a normal refund.
      if (releasing) {
        active.refundAfterSettlementClaim("exception during release");
      } else if (active.settled.get()) {
        active.finishLeaseAndRemove();
      } else {
        active.refund("exception during animation");
      }
    }
  }

  /**
   * Retries after one second while the plugin is enabled, up to three attempts in total; after
   * that it only logs, and recovery after a restart handles the batch.
   */
  private void completeEscrowAsync(
      final UUID ownerId, final UUID payoutId, final int attempt) {
    plugin
        .getServer()
        .getAsyncScheduler()
        .runNow(
            plugin,
            ignored -> {
              try {
                recoveryStore.completeBatch(ownerId, payoutId);
              } catch (final IOException exception) {
                if (attempt < 3 && plugin.isEnabled()) {
                  plugin
                      .getServer()
                      .getAsyncScheduler()
                      .runDelayed(
                          plugin,
                          task -> completeEscrowAsync(ownerId, payoutId, attempt + 1),
                          1L,
                          TimeUnit.SECONDS);
                } else {
                  plugin
                      .getLogger()
                      .severe(
                          "Could not complete escrow "
                              + payoutId
                              + "; it will be recovered after restart: "
                              + exception.getMessage());
                }
              }
            });
  }

  /**
   * Builds the helmet item. Custom model data is stored as a single float, and a texture value
   * becomes a profile with a random UUID and a "textures" property.
   */
  private static ItemStack createHead(final ArmorSet.HeadVisual head) {
    final ItemStack item = new ItemStack(head.material());
    final ItemMeta meta = item.getItemMeta();
    meta.displayName(head.displayName());
    meta.lore(head.lore());
    if (head.customModelData() != null) {
      final CustomModelDataComponent component =
          meta.getCustomModelDataComponent();
      component.setFloats(List.of(head.customModelData().floatValue()));
      meta.setCustomModelDataComponent(component);
    }
    item.setItemMeta(meta);
    if (head.textureValue() != null) {
      item.setData(
          DataComponentTypes.PROFILE,
          ResolvableProfile.resolvableProfile()
              .uuid(UUID.randomUUID())
              .addProperty(new ProfileProperty("textures", head.textureValue())));
    }
    return item;
  }

  private static void playSound(final Location location, final ArmorSet.SoundEffect effect) {
    location
        .getWorld()
        .playSound(location, effect.sound(), effect.volume(), effect.pitch());
  }

  /**
   * Places one particle per pattern point with zero spread, so the pattern's offsets alone give
   * the shape.
   */
  private static void spawnCircularParticles(
      final Location carrierLocation, final ArmorSet.PinataSettings settings) {
    final ArmorSet.ParticlePattern pattern = settings.particlePattern();
    final World world = carrierLocation.getWorld();
    final double centerX = carrierLocation.getX();
    final double centerY = carrierLocation.getY() + HEAD_CENTER_OFFSET_Y;
    final double centerZ = carrierLocation.getZ();
    for (int index = 0; index < pattern.size(); index++) {
      // One motionless particle per pattern point, placed around the head center.
      world.spawnParticle(
          settings.particle(),
          centerX + pattern.x(index),
          centerY + pattern.y(index),
          centerZ + pattern.z(index),
          1,
          0.0D,
          0.0D,
          0.0D,
          settings.particleExtra());
    }
  }

  /**
   * True on multiples of 20 elapsed ticks strictly before the end. tick always advances first, so
   * 0 never reaches this check.
   */
  static boolean isCountdownEffectTick(final int elapsedTicks, final int totalTicks) {
    return elapsedTicks < totalTicks && elapsedTicks % TICKS_PER_SECOND == 0;
  }

  /**
   * Two blocks ahead along the horizontal facing and 0.25 up. When the player looks straight up or
   * down the flattened vector is near zero, so +Z is used instead.
   */
  private static Location frontOf(final Player player) {
    final Location location = player.getLocation().clone();
    Vector direction = location.getDirection().setY(0D);
    if (direction.lengthSquared() < 1.0E-6D) {
      direction = new Vector(0D, 0D, 1D);
    } else {
      direction.normalize();
    }
    return location.add(direction.multiply(2D)).add(0D, 0.25D, 0D);
  }

  /**
   * Each item is tagged with the payout id and its index in the list. On any exception every item
   * already spawned is removed and the error is rethrown, so the caller can refund the whole list.
   */
  private void releaseDropsAtomically(
      final Location location, final List<ItemStack> drops, final UUID payoutId) {
    final ThreadLocalRandom random = ThreadLocalRandom.current();
    final List<Item> spawned = new ArrayList<>(drops.size());
    try {
      for (int index = 0; index < drops.size(); index++) {
        final Item item = location.getWorld().dropItem(location, drops.get(index).clone());
        spawned.add(item);
        item.getPersistentDataContainer()
            .set(payoutKey, PersistentDataType.STRING, payoutId.toString());
        item.getPersistentDataContainer()
            .set(dropIndexKey, PersistentDataType.INTEGER, index);
        item.setVelocity(
            new Vector(
                random.nextDouble(-0.65D, 0.65D),
                random.nextDouble(0.65D, 1.05D),
                random.nextDouble(-0.65D, 0.65D)));
      }
    } catch (final RuntimeException exception) {
      spawned.forEach(Entity::remove);
      throw exception;
    }
  }

  /**
   * Per-payout state. settled decides whether release or refund owns the payout; finalized makes
   * the map removal and lease release happen once. elapsedTicks and yaw are changed only by tick.
   */
  private final class ActivePinata {
    private final UUID payoutId;
    private final UUID ownerId;
    private final String playerName;
    private final Location origin;
    private final Location animationLocation;
    private final List<ItemStack> drops;
    private final ArmorSet.PinataSettings settings;
    private final PinataAdmissionController.Lease lease;
    private final int periodTicks;
    private final int totalTicks;
    private final AtomicBoolean settled = new AtomicBoolean();
    private final AtomicBoolean finalized = new AtomicBoolean();
    private volatile ArmorStand carrier;
    private volatile ScheduledTask task;
    private int elapsedTicks;
    private float yaw;

    private ActivePinata(
        final UUID payoutId,
        final UUID ownerId,
        final String playerName,
        final Location origin,
        final List<ItemStack> drops,
        final ArmorSet.PinataSettings settings,
        final PinataAdmissionController.Lease lease,
        final int periodTicks) {
      this.payoutId = payoutId;
      this.ownerId = ownerId;
      this.playerName = playerName;
      this.origin = origin.clone();
      // A separate clone, moved during the ascent, while origin stays the fixed base height.
      this.animationLocation = origin.clone();
      this.drops = drops;
      this.settings = settings;
      this.lease = lease;
      this.periodTicks = periodTicks;
      // multiplyExact throws ArithmeticException on overflow, which spawnAndSchedule never reaches
      // because launch builds this first.
      this.totalTicks = Math.multiplyExact(settings.countdownSeconds(), TICKS_PER_SECOND);
      this.yaw = origin.getYaw();
    }

    private void bindCarrier(final ArmorStand carrier) {
      this.carrier = carrier;
    }

    private void bindTask(final ScheduledTask task) {
      this.task = task;
    }

    private int advanceTicks() {
      // Clamping makes the last run land exactly on totalTicks even when the period does not
      // divide it.
      elapsedTicks = Math.min(totalTicks, elapsedTicks + periodTicks);
      return elapsedTicks;
    }

    private void advanceAnimation(final ArmorStand carrier, final int tick) {
      // Spins 24 degrees per elapsed tick; period 4 turns 96 degrees per run.
      yaw = (yaw + 24.0F * periodTicks) % 360.0F;
      // The height grows linearly, so tick 10 is 5 blocks up. After the ascent the stand only
      // rotates and stays at the last height reached: 10 blocks if tick 20 was hit, 9 if period 3
      // stopped at 18.
      if (tick <= ASCENT_TICKS) {
        animationLocation.setY(
            origin.getY() + FLIGHT_HEIGHT * ((double) tick / ASCENT_TICKS));
        animationLocation.setYaw(yaw);
        animationLocation.setPitch(0.0F);
        // A rejected teleport throws, so tick's catch refunds instead of leaving the stand behind.
        if (!carrier.teleport(animationLocation)) {
          throw new IllegalStateException("teleport rejected");
        }
      } else {
        carrier.setRotation(yaw, 0.0F);
      }
    }

    private boolean claimSettlement() {
      return settled.compareAndSet(false, true);
    }

    private void finishLeaseAndRemove() {
      if (!finalized.compareAndSet(false, true)) {
        return;
      }
      // Removes only this instance, so refunding a duplicate launch leaves the registered pinata
      // in place.
      activePinatas.remove(payoutId, this);
      lease.release();
    }

    /**
     * Does nothing when settlement was already claimed; otherwise stops the task, frees the lease
     * and queues recovery.
     */
    private void refund(final String reason) {
      if (!claimSettlement()) {
        return;
      }
      final ScheduledTask currentTask = task;
      if (currentTask != null) {
        currentTask.cancel();
      }
      finishLeaseAndRemove();
      queueRecovery(reason);
    }

    /**
     * For callers that already hold the settlement claim, which is why it skips claimSettlement.
     */
    private void refundAfterSettlementClaim(final String reason) {
      final ScheduledTask currentTask = task;
      if (currentTask != null) {
        currentTask.cancel();
      }
      finishLeaseAndRemove();
      queueRecovery(reason);
    }

    /**
     * Stores the drops as recoverable off the main thread and then asks the plugin to deliver them
     * to the owner; an IOException is only logged.
     */
    private void queueRecovery(final String reason) {
      plugin
          .getServer()
          .getAsyncScheduler()
          .runNow(
              plugin,
              ignored -> {
                try {
                  recoveryStore.recover(ownerId, payoutId, drops);
                  plugin.deliverRecovery(ownerId);
                } catch (final IOException exception) {
                  plugin
                      .getLogger()
                      .severe(
                          "Could not mark escrow "
                              + payoutId
                              + " as recoverable after "
                              + reason
                              + ": "
                              + exception.getMessage());
                }
              });
    }

    /**
     * Writes recovery directly on the calling thread instead of queueing it. Stand removal is
     * handed to the stand's own scheduler with a one-tick delay and no retired callback.
     */
    private void refundSynchronouslyForShutdown() {
      if (!claimSettlement()) {
        return;
      }
      final ScheduledTask currentTask = task;
      if (currentTask != null) {
        currentTask.cancel();
      }
      final ArmorStand currentCarrier = carrier;
      if (currentCarrier != null) {
        currentCarrier.getScheduler().execute(plugin, currentCarrier::remove, null, 1L);
      }
      finishLeaseAndRemove();
      try {
        recoveryStore.recover(ownerId, payoutId, drops);
      } catch (final IOException exception) {
        plugin
            .getLogger()
            .severe("Could not protect escrow during shutdown: " + exception.getMessage());
      }
    }

    private void removeCarrierIfOwned() {
      final ArmorStand current = carrier;
      if (current != null && current.isValid()) {
        current.remove();
      }
    }
  }
}
