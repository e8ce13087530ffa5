// Stand-in for a Paper server, with no world, network or game code: it loads one plug-in the way Paper
// does (plugin.yml, then its main class), runs its tasks as ticks pass, and lets players join, quit and
// type commands. Started with a plug-in jar, it reads what a user types on standard input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, PluginManager, BukkitScheduler {

    private final PrintStream out;

    private final File pluginsFolder;

    private final CommandSender console;

    /** Online players by lower-case name, in joining order. */
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();

    /** Commands by lower-case label, plain and namespaced ("syrono:tpa"). */
    private final Map<String, PluginCommand> commands = new HashMap<>();

    private final Map<String, String> permissionDefaults = new HashMap<>();

    private final List<Map.Entry<Listener, Method>> handlers = new ArrayList<>();

    private final List<Task> tasks = new ArrayList<>();

    private long currentTick;

    private int joined;

    private JavaPlugin plugin;

    public StandInServer(File baseFolder, PrintStream out) {
        this.out = out;
        this.pluginsFolder = new File(baseFolder, "plugins");
        this.console = message -> out.println("[console] " + message);
        Bukkit.setServer(this);
    }

    /** Loads the plug-in in a jar or classes folder, then enables it. */
    public void load(File file) throws IOException, ReflectiveOperationException {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        Map<String, PluginCommand> own = new HashMap<>();
        section(description, "commands").forEach((label, properties) -> {
            // Aliases and permission in a command's plugin.yml entry are ignored; Bukkit also
            // registers the aliases and checks the permission before running the command.
            PluginCommand command = new PluginCommand(label, (String) properties.get("usage"));
            own.put(label, command);
            commands.put(label.toLowerCase(Locale.ROOT), command);
            commands.put((name + ":" + label).toLowerCase(Locale.ROOT), command);
        });
        section(description, "permissions").forEach((node, properties) ->
                permissionDefaults.put(node, String.valueOf(properties.getOrDefault("default", "op"))));

        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });

        plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(new File(pluginsFolder, name), loader, own, logger);
        plugin.setEnabled(true);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> section(Map<String, Object> description, String key) {
        Map<String, Map<String, Object>> section = (Map<String, Map<String, Object>>) description.get(key);
        if (section == null) {
            return Map.of();
        }
        section.replaceAll((name, properties) -> properties == null ? Map.of() : properties);
        return section;
    }

    public void disable() {
        plugin.setEnabled(false);
    }

    /** Acts on one line that a user typed; see main for the forms it takes. */
    public void handle(String line) {
        if (line.startsWith("/")) {
            dispatch(console, line);
            return;
        }

        String[] words = line.stripLeading().split(" +", 2);
        String rest = words.length > 1 ? words[1] : "";
        String[] names = rest.split(" +");
        switch (words[0]) {
            case "join" -> {
                StandInPlayer player = new StandInPlayer(names[0], new Location(16.0 * joined++, 64.0, 0.0));
                players.put(names[0].toLowerCase(Locale.ROOT), player);
                out.println("* " + names[0] + " joined at " + player.location);
            }
            case "quit" -> {
                Player player = online(names[0]);
                if (player != null) {
                    callEvent(new PlayerQuitEvent(player));
                    players.remove(names[0].toLowerCase(Locale.ROOT));
                    out.println("* " + names[0] + " left");
                }
            }
            case "op" -> {
                StandInPlayer player = online(names[0]);
                if (player != null) {
                    player.op = true;
                }
            }
            case "perm" -> {
                StandInPlayer player = online(names[0]);
                if (player != null && names.length == 3) {
                    player.permissions.put(names[1], Boolean.parseBoolean(names[2]));
                }
            }
            case "hide" -> {
                StandInPlayer player = online(names[0]);
                StandInPlayer other = names.length == 2 ? online(names[1]) : null;
                if (player != null && other != null) {
                    player.hidden.add(other.id);
                }
            }
            default -> {
                StandInPlayer player = online(words[0]);
                if (player == null) {
                    return;
                }
                if (rest.startsWith("tab /")) {
                    String[] parts = rest.substring(5).split(" ", -1);
                    PluginCommand command = command(player, parts[0]);
                    if (command != null) {
                        List<String> completions = command.tabComplete(
                                player, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
                        out.println("[" + player.name + "] tab: " + String.join(", ", completions));
                    }
                } else if (rest.startsWith("/")) {
                    dispatch(player, rest);
                } else {
                    out.println("Type " + words[0] + " /command or " + words[0] + " tab /command.");
                }
            }
        }
    }

    private void dispatch(CommandSender sender, String line) {
        String[] parts = line.substring(1).trim().split(" +");
        PluginCommand command = command(sender, parts[0]);
        if (command != null) {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        }
    }

    private PluginCommand command(CommandSender sender, String label) {
        PluginCommand command = commands.get(label.toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command: /" + label);
        }
        return command;
    }

    private StandInPlayer online(String name) {
        StandInPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        if (player == null) {
            out.println("No player " + name + " is online.");
        }
        return player;
    }

    private void callEvent(Object event) {
        for (Map.Entry<Listener, Method> handler : List.copyOf(handlers)) {
            if (handler.getValue().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.getValue().invoke(handler.getKey(), event);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    // An exception from a handler stops the call and reaches the caller; Bukkit
                    // logs it and goes on to the remaining handlers.
                    throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName(), e);
                }
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // Only public methods are looked at, so a non-public handler is skipped; Bukkit also
        // registers the listener class's declared methods.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(Map.entry(listener, method));
            }
        }
    }

    /** Runs the given number of ticks at once; each runs the tasks that are due, in the order they came. */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            currentTick++;
            for (Task task : List.copyOf(tasks)) {
                if (task.cancelled || task.nextRun > currentTick) {
                    continue;
                }
                // A period of 0 or less runs once here, which runTask relies on; Bukkit's
                // runTaskTimer repeats every tick for a period of 0.
                if (task.period > 0) {
                    task.nextRun += task.period;
                } else {
                    task.cancelled = true;
                }
                // An exception from a task leaves tick at once, skipping the rest; Bukkit's
                // scheduler logs it and keeps ticking.
                task.runnable.run();
            }
            tasks.removeIf(task -> task.cancelled);
        }
    }

    @Override
    public BukkitTask runTask(Plugin owner, Runnable runnable) {
        return runTaskTimer(owner, runnable, 0L, 0L);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin owner, Runnable runnable, long delay, long period) {
        // A task scheduled now runs on the next tick at the earliest.
        Task task = new Task(runnable, currentTick + Math.max(1L, delay), period);
        tasks.add(task);
        return task;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public Player getPlayerExact(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.values().stream().filter(player -> player.id.equals(id)).findFirst().orElse(null);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableCollection(players.values());
    }

    /** The plain text of a component, with each click's command in angle brackets after its text. */
    private static String text(Component component) {
        StringBuilder text = new StringBuilder(PlainTextComponentSerializer.plainText().serialize(component.children(List.of())));
        component.children().forEach(child -> text.append(text(child)));
        ClickEvent click = component.clickEvent();
        if (click != null) {
            text.append(" <").append(click.value()).append('>');
        }
        return text.toString();
    }

    private static final class Task implements BukkitTask {

        private final Runnable runnable;

        private final long period;

        private long nextRun;

        private boolean cancelled;

        private Task(Runnable runnable, long nextRun, long period) {
            this.runnable = runnable;
            this.nextRun = nextRun;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

    }

    private final class StandInPlayer implements Player {

        private final UUID id;

        private final String name;

        private final Map<String, Boolean> permissions = new HashMap<>();

        private final Set<UUID> hidden = new HashSet<>();

        private Location location;

        private boolean op;

        private StandInPlayer(String name, Location location) {
            // As on a server in offline mode, a name always gets the same UUID.
            this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            this.name = name;
            this.location = location;
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        /** A value set for this player wins; else the plugin.yml default, with op for undeclared nodes. */
        @Override
        public boolean hasPermission(String node) {
            Boolean own = permissions.get(node);
            if (own != null) {
                return own;
            }
            // Only these spellings count; Bukkit also reads forms such as notop or not_op as
            // not-op, which fall to op here.
            return switch (permissionDefaults.getOrDefault(node, "op").toLowerCase(Locale.ROOT)) {
                case "true" -> true;
                case "false" -> false;
                case "not op", "!op" -> !op;
                default -> op;
            };
        }

        @Override
        public boolean canSee(Player player) {
            return !hidden.contains(player.getUniqueId());
        }

        @Override
        public Location getLocation() {
            return location;
        }

        @Override
        public CompletableFuture<Boolean> teleportAsync(Location destination) {
            // The future is already complete when returned, so callbacks run at once; on Paper it
            // can complete on a later tick once chunks are loaded.
            location = destination.clone();
            out.println("* " + name + " is now at " + location);
            return CompletableFuture.completedFuture(true);
        }

        @Override
        public void sendMessage(String message) {
            out.println("[" + name + "] " + message);
        }

        @Override
        public void sendMessage(Component message) {
            sendMessage(text(message));
        }

        @Override
        public void sendActionBar(Component message) {
            sendMessage("(action bar) " + text(message));
        }

    }

    /**
     * Loads the plug-in jar named by the first argument, then ticks 20 times a second while it reads
     * standard input; each line is acted on between two ticks.
     */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), System.out);
        server.load(new File(args[0]));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        System.out.println("Type: join NAME | quit NAME | op NAME | perm NAME NODE true|false | hide NAME OTHER"
                + " | NAME /command args | NAME tab /command args | /command args | stop");

        while (true) {
            long nextTick = System.nanoTime() + 50_000_000L;
            for (String line = lines.poll(); line != null; line = lines.poll()) {
                if (line.trim().equals("stop")) {
                    server.disable();
                    return;
                }
                if (!line.isBlank()) {
                    try {
                        server.handle(line);
                    } catch (RuntimeException e) {
                        e.printStackTrace(System.out);
                    }
                }
            }
            try {
                server.tick(1);
            } catch (RuntimeException e) {
                e.printStackTrace(System.out);
            }
            Thread.sleep(Math.max(0L, (nextTick - System.nanoTime()) / 1_000_000L));
        }
    }

}
