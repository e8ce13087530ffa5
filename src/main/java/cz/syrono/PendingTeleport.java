/*
 * Mutable holder for one accepted teleport: the two player ids, a seconds counter lowered once per
 * countdown tick, and the repeating scheduler task that drives that countdown.
 */
package cz.syrono;

import java.util.UUID;

import org.bukkit.scheduler.BukkitTask;

final class PendingTeleport {

    private final UUID senderId;

    private final UUID targetId;

    private int secondsRemaining;

    private BukkitTask task;

    PendingTeleport(UUID senderId, UUID targetId, int secondsRemaining) {
        this.senderId = senderId;
        this.targetId = targetId;
        this.secondsRemaining = secondsRemaining;
    }

    UUID senderId() {
        return senderId;
    }

    UUID targetId() {
        return targetId;
    }

    int secondsRemaining() {
        return secondsRemaining;
    }

    void countDown() {
        secondsRemaining--;
    }

    BukkitTask task() {
        return task;
    }

    void task(BukkitTask task) {
        this.task = task;
    }

    /**
     * Does nothing when no task has been attached yet.
     */
    void cancelTask() {
        if (task != null) {
            task.cancel();
        }
    }

}
