// Stand-in for Paper's org.bukkit.command.PluginCommand: one command from plugin.yml.
package org.bukkit.command;

import java.util.List;

public final class PluginCommand extends Command {

    private final String usage;

    private CommandExecutor executor;

    private TabCompleter completer;

    public PluginCommand(String name, String usage) {
        super(name);
        this.usage = usage;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /** Runs the executor and, when it returns false, sends the usage from plugin.yml. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Skips Bukkit's enabled and permission checks.
        boolean handled = executor.onCommand(sender, this, label, args);
        if (!handled && usage != null) {
            sender.sendMessage(usage.replace("<command>", label));
        }
        return handled;
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // Without a completer, nothing; Bukkit tries the executor, then player names.
        return completer == null ? List.of() : completer.onTabComplete(sender, this, alias, args);
    }

}
