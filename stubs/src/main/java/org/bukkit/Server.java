// Stand-in for Paper's org.bukkit.Server: what Bukkit's static methods hand on to.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    Player getPlayerExact(String name);

    Player getPlayer(UUID id);

    Collection<? extends Player> getOnlinePlayers();

}
