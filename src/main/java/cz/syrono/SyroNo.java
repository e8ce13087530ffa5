/*
 * Bukkit plugin for player-to-player teleport requests: /tpa stores a request keyed by target and
 * then by sender, /tpaccept or /tpdeny resolves it, and acceptance starts a once-per-second
 * countdown task that ends in an asynchronous teleport. All runtime state lives in three maps used
 * on the main thread: incoming requests, countdowns in progress keyed by the moving player, and
 * cooldown end times. A repeating timer purges expired requests and notifies their senders. The
 * quit listener removes every request and countdown involving the leaving player. Settings are
 * read once in onEnable, before the commands are registered.
 */
package cz.syrono;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class SyroNo extends JavaPlugin implements CommandExecutor, TabCompleter, Listener {

    /**
     * Chat prefix that message() puts in front of its text.
     */
    private static final Component PREFIX = Component.empty()
            .append(Component.text("SyroNo", NamedTextColor.AQUA, TextDecoration.BOLD))
            .append(Component.text(" » ", NamedTextColor.DARK_GRAY));

    /**
     * Outer key is the target player and inner key the requester, so there is at most one request
     * per sender-target pair. Inner maps emptied by the removal paths are dropped from the outer
     * map.
     */
    private final Map<UUID, Map<UUID, TpaRequest>> incomingRequests = new HashMap<>();

    /**
     * Keyed by the player who will be moved. An entry lives from acceptance until finishTeleport
     * or cancelPendingTeleport removes it. While it exists, that player cannot send /tpa or have
     * another request accepted.
     */
    private final Map<UUID, PendingTeleport> pendingTeleports = new HashMap<>();

    /**
     * Epoch-millisecond time until which a player's /tpa is blocked. getCooldownRemaining removes
     * stale entries when it reads them.
     */
    private final Map<UUID, Long> cooldownUntil = new HashMap<>();

    private int teleportDelaySeconds;

    /**
     * Zero disables cooldowns, because finishTeleport records a cooldown only when this is
     * positive.
     */
    private long cooldownMillis;

    /**
     * Never below 5 seconds, which loadSettings enforces.
     */
    private long requestLifetimeMillis;

    /**
     * Kept so onDisable can cancel the repeating expiry sweep.
     */
    private BukkitTask cleanupTask;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only if none exists, so loadSettings falls back to its
        // defaults on a first start.
        saveDefaultConfig();
        loadSettings();

        // Each name must be declared in plugin.yml, or registerCommand throws and enabling fails.
        registerCommand("tpa");
        registerCommand("tpaccept");
        registerCommand("tpdeny");

        Bukkit.getPluginManager().registerEvents(this, this);
        // First run after 20 ticks, then every 20 ticks, which is about once per second at 20 TPS.
        cleanupTask = Bukkit.getScheduler().runTaskTimer(
                this, this::removeExpiredRequests, 20L, 20L);

        getLogger().info("SyroNo 1.0.0 is enabled (delay "
                + teleportDelaySeconds + " s, cooldown "
                + TimeUnit.MILLISECONDS.toSeconds(cooldownMillis) + " s).");
    }

    @Override
    public void onDisable() {
        if (cleanupTask != null) {
            cleanupTask.cancel();
        }

        // Stops the countdown timers before the maps are emptied.
        for (PendingTeleport pendingTeleport : pendingTeleports.values()) {
            pendingTeleport.cancelTask();
        }

        pendingTeleports.clear();
        incomingRequests.clear();
        cooldownUntil.clear();
    }

    private void loadSettings() {
        // Negative values clamp to 0, meaning an instant teleport or no cooldown. The request
        // lifetime clamps to at least 5 s, so a configured 2 becomes 5000 ms.
        teleportDelaySeconds = Math.max(0, getConfig().getInt("teleport-delay-seconds", 3));
        cooldownMillis = TimeUnit.SECONDS.toMillis(Math.max(0L, getConfig().getLong("teleport-cooldown-seconds", 120L)));
        requestLifetimeMillis = TimeUnit.SECONDS.toMillis(Math.max(5L, getConfig().getLong("request-expiration-seconds", 60L)));
    }

    private void registerCommand(String name) {
        // getCommand returns null for a name absent from plugin.yml. requireNonNull turns that
        // into an immediate exception with a readable message.
        PluginCommand command = Objects.requireNonNull(
                getCommand(name), "Command /" + name + " is missing from plugin.yml");
        command.setExecutor(this);
        command.setTabCompleter(this);
    }

    @Override
    public boolean onCommand(
            CommandSender sender, Command command, String label, String[] args) {
        // Non-player senders are rejected here, so every handler below can take a Player.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can use this command.");
            return true;
        }

        // Dispatch uses the registered command name, not the typed label, so aliases reach the
        // same handler. Returning false makes Bukkit print the plugin.yml usage.
        return switch (command.getName().toLowerCase(Locale.ROOT)) {
            case "tpa" -> handleTpa(player, args);
            case "tpaccept" -> handleAccept(player, args);
            case "tpdeny" -> handleDeny(player, args);
            default -> false;
        };
    }

    /**
     * Checks run in this order: permission, argument count, target online and visible, not self,
     * no countdown in progress, cooldown, and no live duplicate. Each failure messages the sender
     * and returns true, so Bukkit adds no usage text.
     */
    private boolean handleTpa(Player player, String[] args) {
        if (!player.hasPermission("syrono.tpa")) {
            message(player, Component.text("You do not have permission to use this command.", NamedTextColor.RED));
            return true;
        }

        if (args.length != 1) {
            message(player, Component.text("Usage: /tpa <player>", NamedTextColor.YELLOW));
            return true;
        }

        Player target = Bukkit.getPlayerExact(args[0]);
        // A hidden player gets the same reply as an offline one, so /tpa does not reveal them.
        if (target == null || !player.canSee(target)) {
            message(player, Component.text("Player ", NamedTextColor.RED)
                    .append(Component.text(args[0], NamedTextColor.WHITE))
                    .append(Component.text(" is not online.", NamedTextColor.RED)));
            return true;
        }

        if (target.getUniqueId().equals(player.getUniqueId())) {
            message(player, Component.text("You cannot teleport to yourself.", NamedTextColor.RED));
            return true;
        }

        if (pendingTeleports.containsKey(player.getUniqueId())) {
            message(player, Component.text("Another teleportation is already being prepared.", NamedTextColor.RED));
            return true;
        }

        // Cooldown is checked again in handleAccept.
        long cooldownRemaining = getCooldownRemaining(player);
        if (cooldownRemaining > 0L) {
            message(player, Component.text("You can use TPA again in ", NamedTextColor.RED)
                    .append(Component.text(formatDuration(cooldownRemaining), NamedTextColor.YELLOW))
                    .append(Component.text(".", NamedTextColor.RED)));
            return true;
        }

        long now = System.currentTimeMillis();
        // computeIfAbsent creates the target's inner map on the first request. The map is not left
        // empty: either a live request already sits in it, or a new one is put below.
        Map<UUID, TpaRequest> requests = incomingRequests.computeIfAbsent(
                target.getUniqueId(), ignored -> new HashMap<>());
        TpaRequest existingRequest = requests.get(player.getUniqueId());

        // An expired request from the same sender is overwritten, which restarts its lifetime.
        if (existingRequest != null && !existingRequest.isExpired(now)) {
            message(player, Component.text("You already have a pending request to this player.", NamedTextColor.YELLOW));
            return true;
        }

        // Expiry is absolute: now = 1,000,000 with a 60 s lifetime gives 1,060,000.
        TpaRequest request = new TpaRequest(player.getUniqueId(), target.getUniqueId(), now + requestLifetimeMillis);
        requests.put(player.getUniqueId(), request);

        message(player, Component.text("Teleport request sent to player ", NamedTextColor.GRAY)
                .append(Component.text(target.getName(), NamedTextColor.AQUA))
                .append(Component.text(".", NamedTextColor.GRAY)));
        sendClickableRequest(target, player);

        return true;
    }

    private void sendClickableRequest(Player recipient, Player requester) {
        recipient.sendMessage(Component.empty());
        message(recipient, Component.text("Player ", NamedTextColor.GRAY)
                .append(Component.text(requester.getName(), NamedTextColor.AQUA))
                .append(Component.text(" wants to teleport to you.", NamedTextColor.GRAY)));

        Component accept = Component.text("[ACCEPT]", NamedTextColor.GREEN)
                .decorate(TextDecoration.BOLD)
                .clickEvent(ClickEvent.runCommand("/syrono:tpaccept " + requester.getName()))
                .hoverEvent(HoverEvent.showText(Component.text("Click to accept the request", NamedTextColor.GREEN)));

        Component deny = Component.text("[DENY]", NamedTextColor.RED)
                .decorate(TextDecoration.BOLD)
                .clickEvent(ClickEvent.runCommand("/syrono:tpdeny " + requester.getName()))
                .hoverEvent(HoverEvent.showText(Component.text("Click to deny the request", NamedTextColor.RED)));

        recipient.sendMessage(Component.text("                 ").append(accept)
                .append(Component.text("     ")).append(deny));
        // Shows the full configured lifetime, not the time actually left.
        recipient.sendMessage(Component.text("The clickable option expires in ", NamedTextColor.DARK_GRAY)
                .append(Component.text(formatDuration(requestLifetimeMillis), NamedTextColor.GRAY))
                .append(Component.text(".", NamedTextColor.DARK_GRAY)));
        recipient.sendMessage(Component.empty());
    }

    /**
     * Repeats the sender-side checks, because state may have changed since the request was sent.
     * The sender must still be online, not already counting down, and off cooldown.
     */
    private boolean handleAccept(Player player, String[] args) {
        if (!player.hasPermission("syrono.respond")) {
            message(player, Component.text("You do not have permission to use this command.", NamedTextColor.RED));
            return true;
        }

        TpaRequest request = findRequest(player, args, "/tpaccept");
        if (request == null) {
            return true;
        }

        // The request is consumed before the later checks, so an acceptance that fails (sender
        // offline, busy or on cooldown) still discards it.
        removeRequest(request);

        Player sender = Bukkit.getPlayer(request.senderId());
        if (sender == null) {
            message(player, Component.text("The player is no longer online.", NamedTextColor.RED));
            return true;
        }

        if (pendingTeleports.containsKey(sender.getUniqueId())) {
            message(player, Component.text("The player already has another accepted teleportation.", NamedTextColor.RED));
            return true;
        }

        if (getCooldownRemaining(sender) > 0L) {
            message(player, Component.text("The player still has an active TPA cooldown.", NamedTextColor.RED));
            message(sender, Component.text("Your request was accepted, but the cooldown has not ended yet.", NamedTextColor.RED));
            return true;
        }

        // Dropping the sender's other requests means no second target can accept while this
        // teleport is in progress.
        removeAllOutgoingRequests(sender.getUniqueId());

        message(player, Component.text("You accepted the teleport request from ", NamedTextColor.GREEN)
                .append(Component.text(sender.getName(), NamedTextColor.WHITE))
                .append(Component.text(".", NamedTextColor.GREEN)));
        message(sender, Component.text(player.getName(), NamedTextColor.AQUA)
                .append(Component.text(" accepted your request. Teleporting in ", NamedTextColor.GREEN))
                .append(Component.text(teleportDelaySeconds + " s", NamedTextColor.YELLOW))
                .append(Component.text(".", NamedTextColor.GREEN)));

        startTeleportCountdown(sender, player);
        return true;
    }

    /**
     * Denial also works when the requester is offline. The request is removed and only the denier
     * is told, using a generic name.
     */
    private boolean handleDeny(Player player, String[] args) {
        if (!player.hasPermission("syrono.respond")) {
            message(player, Component.text("You do not have permission to use this command.", NamedTextColor.RED));
            return true;
        }

        TpaRequest request = findRequest(player, args, "/tpdeny");
        if (request == null) {
            return true;
        }

        removeRequest(request);

        Player sender = Bukkit.getPlayer(request.senderId());
        String senderName = sender == null ? "the player" : sender.getName();

        message(player, Component.text("You denied the teleport request from ", NamedTextColor.RED)
                .append(Component.text(senderName, NamedTextColor.WHITE))
                .append(Component.text(".", NamedTextColor.RED)));

        if (sender != null) {
            message(sender, Component.text(player.getName(), NamedTextColor.RED)
                    .append(Component.text(" denied your teleport request.", NamedTextColor.GRAY)));
        }

        return true;
    }

    /**
     * Resolves which incoming request a /tpaccept or /tpdeny means. On each failure it messages
     * the player and returns null: no requests, all expired, too many arguments, no match for the
     * given name, or several requests with no name given.
     */
    private TpaRequest findRequest(Player player, String[] args, String command) {
        Map<UUID, TpaRequest> requests = incomingRequests.get(player.getUniqueId());
        if (requests == null || requests.isEmpty()) {
            message(player, Component.text("You do not have any active TPA requests.", NamedTextColor.RED));
            return null;
        }

        long now = System.currentTimeMillis();
        // Expired entries are pruned here as well, since the periodic sweep runs only once per
        // second.
        requests.values().removeIf(request -> request.isExpired(now));
        if (requests.isEmpty()) {
            incomingRequests.remove(player.getUniqueId());
            message(player, Component.text("Your TPA request has already expired.", NamedTextColor.RED));
            return null;
        }

        if (args.length > 1) {
            message(player, Component.text("Usage: " + command + " [player]", NamedTextColor.YELLOW));
            return null;
        }

        if (args.length == 1) {
            // The name match ignores case and only considers requesters who are still online.
            for (TpaRequest request : requests.values()) {
                Player requester = Bukkit.getPlayer(request.senderId());
                if (requester != null && requester.getName().equalsIgnoreCase(args[0])) {
                    return request;
                }
            }

            message(player, Component.text("You do not have an active TPA request from this player.", NamedTextColor.RED));
            return null;
        }

        // With exactly one live request, no name is needed.
        if (requests.size() == 1) {
            return requests.values().iterator().next();
        }

        Component names = Component.empty();
        boolean first = true;
        // Offline requesters are left out of the listed names.
        for (TpaRequest request : requests.values()) {
            Player requester = Bukkit.getPlayer(request.senderId());
            if (requester == null) {
                continue;
            }

            if (!first) {
                names = names.append(Component.text(", ", NamedTextColor.GRAY));
            }
            names = names.append(Component.text(requester.getName(), NamedTextColor.AQUA));
            first = false;
        }

        message(player, Component.text("You have multiple requests. Specify a player: ", NamedTextColor.YELLOW)
                .append(names));
        return null;
    }

    /**
     * The countdown is registered before the timer is scheduled, so the first tick, scheduled with
     * zero delay, finds the entry.
     */
    private void startTeleportCountdown(Player sender, Player target) {
        PendingTeleport pendingTeleport = new PendingTeleport(
                sender.getUniqueId(), target.getUniqueId(), teleportDelaySeconds);
        pendingTeleports.put(sender.getUniqueId(), pendingTeleport);

        // Runs every 20 ticks. With a delay of 3 the sender sees 3, 2 and 1, and the fourth tick
        // teleports. A delay of 0 teleports on the first tick.
        pendingTeleport.task(Bukkit.getScheduler().runTaskTimer(
                this, () -> tickTeleportCountdown(sender.getUniqueId()), 0L, 20L));
    }

    private void tickTeleportCountdown(UUID senderId) {
        PendingTeleport pendingTeleport = pendingTeleports.get(senderId);
        // Null when cancellation or completion has already removed the entry.
        if (pendingTeleport == null) {
            return;
        }

        Player sender = Bukkit.getPlayer(pendingTeleport.senderId());
        Player target = Bukkit.getPlayer(pendingTeleport.targetId());

        if (sender == null || target == null) {
            cancelPendingTeleport(pendingTeleport, "Teleportation was cancelled because one of the players disconnected.");
            return;
        }

        if (pendingTeleport.secondsRemaining() > 0) {
            sender.sendActionBar(Component.text("Teleporting in ", NamedTextColor.GRAY)
                    .append(Component.text(pendingTeleport.secondsRemaining(), NamedTextColor.YELLOW, TextDecoration.BOLD))
                    .append(Component.text("...", NamedTextColor.GRAY)));
            pendingTeleport.countDown();
            return;
        }

        // Stops the timer before the asynchronous teleport so no later tick starts a second one.
        // The map entry stays until finishTeleport runs, which keeps the sender blocked in the
        // meantime.
        pendingTeleport.cancelTask();

        // A copy of the target's position at this moment, so the target's later movement is not
        // followed.
        Location destination = target.getLocation().clone();
        CompletableFuture<Boolean> teleportFuture = sender.teleportAsync(destination);
        // The callback may run off the main thread, so the result is handed back to the main
        // thread before any map is touched. It is skipped once the plugin is disabled, since a
        // disabled plugin cannot schedule tasks.
        teleportFuture.whenComplete((success, error) -> {
            if (!isEnabled()) {
                return;
            }

            Bukkit.getScheduler().runTask(this, () -> finishTeleport(pendingTeleport, success, error));
        });
    }

    private void finishTeleport(PendingTeleport pendingTeleport, Boolean success, Throwable error) {
        // The two-argument remove deletes the entry only if it still maps to this same object.
        pendingTeleports.remove(pendingTeleport.senderId(), pendingTeleport);

        Player sender = Bukkit.getPlayer(pendingTeleport.senderId());
        Player target = Bukkit.getPlayer(pendingTeleport.targetId());

        if (sender == null) {
            return;
        }

        if (error == null && Boolean.TRUE.equals(success)) {
            // A cooldown starts only after a successful teleport, only when it is positive, and
            // only for players without the bypass permission.
            if (!sender.hasPermission("syrono.bypasscooldown") && cooldownMillis > 0L) {
                cooldownUntil.put(sender.getUniqueId(), System.currentTimeMillis() + cooldownMillis);
            }

            sender.sendActionBar(Component.text("Teleportation complete!", NamedTextColor.GREEN, TextDecoration.BOLD));
            message(sender, Component.text("You were teleported to player ", NamedTextColor.GREEN)
                    .append(Component.text(target == null ? "player" : target.getName(), NamedTextColor.AQUA))
                    .append(Component.text(".", NamedTextColor.GREEN)));

            if (target != null) {
                message(target, Component.text(sender.getName(), NamedTextColor.AQUA)
                        .append(Component.text(" teleported to you.", NamedTextColor.GREEN)));
            }
            return;
        }

        // Failure covers both a false result and an exception. No cooldown is set, so the sender
        // can send a new /tpa at once.
        message(sender, Component.text("Teleportation failed. Try again.", NamedTextColor.RED));
        if (error != null) {
            getLogger().warning("Teleportation of player "
                    + sender.getName() + " failed: " + error.getMessage());
        }
    }

    private void cancelPendingTeleport(PendingTeleport pendingTeleport, String reason) {
        // The timer is cancelled first, then the entry is removed only if it still belongs to this
        // countdown. Both players, if online, get the same reason.
        pendingTeleport.cancelTask();
        pendingTeleports.remove(pendingTeleport.senderId(), pendingTeleport);

        Player sender = Bukkit.getPlayer(pendingTeleport.senderId());
        Player target = Bukkit.getPlayer(pendingTeleport.targetId());
        Component message = Component.text(reason, NamedTextColor.RED);

        if (sender != null) {
            message(sender, message);
        }

        if (target != null) {
            message(target, message);
        }
    }

    /**
     * Returns the milliseconds left: an end of 130,000 at now 100,000 gives 30,000. It returns 0
     * for bypassing players, for players with no entry, and for an elapsed cooldown, whose entry
     * is then removed.
     */
    private long getCooldownRemaining(Player player) {
        if (player.hasPermission("syrono.bypasscooldown")) {
            return 0L;
        }

        Long end = cooldownUntil.get(player.getUniqueId());
        if (end == null) {
            return 0L;
        }

        long remaining = end - System.currentTimeMillis();
        if (remaining <= 0L) {
            cooldownUntil.remove(player.getUniqueId());
            return 0L;
        }

        return remaining;
    }

    private void removeRequest(TpaRequest request) {
        // Looks up by target, then by sender. A missing inner map means the request was already
        // removed.
        Map<UUID, TpaRequest> requests = incomingRequests.get(request.targetId());
        if (requests == null) {
            return;
        }

        requests.remove(request.senderId());
        if (requests.isEmpty()) {
            incomingRequests.remove(request.targetId());
        }
    }

    /**
     * Removes this sender's entry from every target's inner map and drops maps left empty. Called
     * on acceptance and when a player quits.
     */
    private void removeAllOutgoingRequests(UUID senderId) {
        Iterator<Map.Entry<UUID, Map<UUID, TpaRequest>>> iterator = incomingRequests.entrySet().iterator();
        while (iterator.hasNext()) {
            Map<UUID, TpaRequest> requests = iterator.next().getValue();
            requests.remove(senderId);
            if (requests.isEmpty()) {
                iterator.remove();
            }
        }
    }

    /**
     * Timer callback that removes each expired request, tells its sender if online, and drops
     * emptied inner maps. It uses iterators so entries can be removed during traversal.
     */
    private void removeExpiredRequests() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, Map<UUID, TpaRequest>>> mapIterator = incomingRequests.entrySet().iterator();

        while (mapIterator.hasNext()) {
            Map<UUID, TpaRequest> requests = mapIterator.next().getValue();
            Iterator<TpaRequest> requestIterator = requests.values().iterator();

            while (requestIterator.hasNext()) {
                TpaRequest request = requestIterator.next();
                if (!request.isExpired(now)) {
                    continue;
                }

                requestIterator.remove();

                Player sender = Bukkit.getPlayer(request.senderId());
                if (sender != null) {
                    message(sender, Component.text("Your TPA request expired.", NamedTextColor.RED));
                }
            }

            if (requests.isEmpty()) {
                mapIterator.remove();
            }
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        // Removing the leaving player's inner map discards every request addressed to them. Their
        // outgoing requests are then removed from the other maps.
        incomingRequests.remove(playerId);
        removeAllOutgoingRequests(playerId);

        // Handles a countdown in which the leaving player is the one being moved.
        PendingTeleport pendingTeleport = pendingTeleports.get(playerId);
        if (pendingTeleport != null) {
            cancelPendingTeleport(pendingTeleport, "Teleportation was cancelled because the player disconnected.");
        }

        // Countdowns toward the leaving player are collected first. cancelPendingTeleport removes
        // entries from pendingTeleports, and doing that while iterating its values would throw
        // ConcurrentModificationException.
        List<PendingTeleport> teleportsToCancel = new ArrayList<>();
        for (PendingTeleport teleport : pendingTeleports.values()) {
            if (teleport.targetId().equals(playerId)) {
                teleportsToCancel.add(teleport);
            }
        }

        for (PendingTeleport teleport : teleportsToCancel) {
            cancelPendingTeleport(teleport, "Teleportation was cancelled because the player disconnected.");
        }
    }

    @Override
    public List<String> onTabComplete(
            CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed. Non-players and other argument positions get an
        // empty list.
        if (!(sender instanceof Player player) || args.length != 1) {
            return Collections.emptyList();
        }

        String prefix = args[0].toLowerCase(Locale.ROOT);
        List<String> suggestions = new ArrayList<>();

        // For tpa, suggests visible online players other than the sender. For tpaccept and tpdeny,
        // suggests online players with a request to this player, including ones that expired but
        // have not been swept yet.
        if (command.getName().equalsIgnoreCase("tpa")) {
            for (Player target : Bukkit.getOnlinePlayers()) {
                if (!target.getUniqueId().equals(player.getUniqueId())
                        && player.canSee(target)
                        && target.getName().toLowerCase(Locale.ROOT).startsWith(prefix)) {
                    suggestions.add(target.getName());
                }
            }
        } else {
            Map<UUID, TpaRequest> requests = incomingRequests.get(player.getUniqueId());
            if (requests != null) {
                for (UUID senderId : requests.keySet()) {
                    Player requester = Bukkit.getPlayer(senderId);
                    if (requester != null && requester.getName().toLowerCase(Locale.ROOT).startsWith(prefix)) {
                        suggestions.add(requester.getName());
                    }
                }
            }
        }

        suggestions.sort(String.CASE_INSENSITIVE_ORDER);
        return suggestions;
    }

    private static void message(Player player, Component message) {
        player.sendMessage(PREFIX.append(message));
    }

    private static String formatDuration(long millis) {
        // Rounds up to whole seconds with a minimum of 1. For example, 59,001 ms gives 60 s, shown
        // as "1 min"; 125,000 ms gives "2 min 5 s"; 0 ms gives "1 s".
        long totalSeconds = Math.max(1L, (millis + 999L) / 1000L);
        long minutes = totalSeconds / 60L;
        long seconds = totalSeconds % 60L;

        if (minutes == 0L) {
            return totalSeconds + " s";
        }

        if (seconds == 0L) {
            return minutes + " min";
        }

        return minutes + " min " + seconds + " s";
    }

}
