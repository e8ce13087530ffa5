// Stand-in for Paper's org.bukkit.entity.Player: the members SyroNo calls.
package org.bukkit.entity;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {

    UUID getUniqueId();

    String getName();

    boolean hasPermission(String name);

    boolean canSee(Player player);

    Location getLocation();

    CompletableFuture<Boolean> teleportAsync(Location location);

}
