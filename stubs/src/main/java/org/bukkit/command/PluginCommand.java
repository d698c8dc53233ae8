/* Stand-in für den Minecraft-Server (Bukkit-API): nur die Teile, die BanMenu aufruft. */
package org.bukkit.command;

/** Ein Befehl aus der plugin.yml */
public class PluginCommand extends Command {
    private final String usage;
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(String name, String usage) {
        super(name);
        this.usage = usage;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter tabCompleter) {
        this.tabCompleter = tabCompleter;
    }

    /** Führt den Befehl aus; bei false wird die Verwendung aus der plugin.yml gezeigt */
    public void execute(CommandSender sender, String label, String[] args) {
        if (executor == null) {
            sender.sendMessage("Befehl /" + label + " hat keinen Executor.");
        } else if (!executor.onCommand(sender, this, label, args) && usage != null) {
            for (String line : usage.replace("<command>", label).split("\n")) {
                sender.sendMessage(line);
            }
        }
    }
}
