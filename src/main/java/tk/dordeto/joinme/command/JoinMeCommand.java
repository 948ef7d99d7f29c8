/*
 * Handles /joinme, where a player on a non-lobby server announces that server to the whole proxy
 * with a clickable line that runs /connect to it. Each announcement adds the server name to
 * joinmeservers, which ConnectCommand reads, and the player's UUID to joinmeedplayer as a cooldown
 * marker. Two delayed tasks undo these entries after two and thirty minutes and message the
 * creator. Admins can clear either entry early with removeserver or removeplayer, and help prints
 * the usage.
 */
package tk.dordeto.joinme.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

import tk.dordeto.joinme.Main;

public class JoinMeCommand extends Command {

    /**
     * Uses legacy § colour codes and is put in front of the JoinMe messages so they share one
     * look.
     */
    public static String joinmeprefix = "§7[§bJoinMe§7] §b⚫ §r";
    /**
     * These server names are read by ConnectCommand to decide which servers non-bypass players may
     * join. An entry is dropped two minutes after creation or by removeserver. Both lists are
     * changed from command and scheduler threads, so they are synchronized.
     */
    public static List<String> joinmeservers = Collections.synchronizedList(new ArrayList<>());
    /**
     * UUIDs of players still on their thirty-minute cooldown; the creation check reads it, and
     * removeplayer or the delayed task clears it.
     */
    public static List<UUID> joinmeedplayer = Collections.synchronizedList(new ArrayList<>());

    public JoinMeCommand(String command) {
        // The second argument is the proxy permission for the command, and execute checks it again
        // for players.
        super(command, "joinme.command");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if(sender instanceof ProxiedPlayer) {

            ProxiedPlayer player = (ProxiedPlayer) sender;

            if(!player.hasPermission("joinme.command")) {
                player.sendMessage(new ComponentBuilder("Du hast keine Recht für den Befehl!").color(ChatColor.RED).create());
                return;
            }

            // Any server whose name contains lobby, such as lobby-2, is refused before the
            // subcommands are read, so removeserver and removeplayer cannot be used from there
            // either. The match is case-sensitive, so Lobby-1 is not caught.
            if(player.getServer().getInfo().getName().contains("lobby")) {
                player.sendMessage(new ComponentBuilder(JoinMeCommand.joinmeprefix + "Du kannst für die Lobby keine JoinMe ausführen!").color(ChatColor.RED).create());
                return;
            }

            // A single argument other than help falls through and creates a JoinMe, the same as
            // running the command with no argument.
            if (args.length == 1) {
                if (args[0].equalsIgnoreCase("help")) {
                    player.sendMessage(new ComponentBuilder(JoinMeCommand.joinmeprefix + "Nutzte /joinme <removeserver/removeplayer> <Servername/playername>!").color(ChatColor.GREEN).create());
                    return;
                }
            }

            // Two arguments whose first word is neither remove subcommand also fall through to
            // creation.
            if (args.length == 2) {
                // Removing a JoinMe or a cooldown takes the admin permission.
                if ((args[0].equalsIgnoreCase("removeserver") || args[0].equalsIgnoreCase("removeplayer")) && !player.hasPermission("joinme.admin")) {
                    player.sendMessage(new ComponentBuilder("Du hast keine Recht für den Befehl!").color(ChatColor.RED).create());
                    return;
                }
                if (args[0].equalsIgnoreCase("removeserver")) {
                    String servername = args[1];
                    // contains uses equals, so the typed name must match the stored server name
                    // exactly, case included.
                    if (joinmeservers.contains(servername)) {
                        player.sendMessage(new ComponentBuilder(JoinMeCommand.joinmeprefix + "Für diesen Server wurde der JoinMe gelöscht!").color(ChatColor.GREEN).create());
                        // This removes the first equal entry, whichever JoinMe added it.
                        joinmeservers.remove(servername);
                        return;
                    } else {
                        player.sendMessage(new ComponentBuilder(JoinMeCommand.joinmeprefix + "Für diesen Server wurde kein JoinMe erstellt!").color(ChatColor.RED).create());
                        return;
                    }
                } else if (args[0].equalsIgnoreCase("removeplayer")) {
                    // getPlayer only finds online players by name, so a player who has left cannot
                    // be cleared this way and the sender gets the no-countdown message.
                    ProxiedPlayer proxiedPlayer = ProxyServer.getInstance().getPlayer(args[1]);
                    if (proxiedPlayer != null && joinmeedplayer.contains(proxiedPlayer.getUniqueId())) {
                        player.sendMessage(new ComponentBuilder(JoinMeCommand.joinmeprefix + "Der Countdown für den Spieler " + proxiedPlayer.getDisplayName() + " wurde resetet!").color(ChatColor.GREEN).create());
                        joinmeedplayer.remove(proxiedPlayer.getUniqueId());
                        return;
                    } else {
                        player.sendMessage(new ComponentBuilder(JoinMeCommand.joinmeprefix + "Dieser Spieler hat keinen Countdown!").color(ChatColor.RED).create());
                        return;
                    }
                }
            }

            // On the creation path only one JoinMe per server is allowed at a time. This is
            // checked before the cooldown, so the server message is the one shown when both apply.
            if(joinmeservers.contains(player.getServer().getInfo().getName())) {
                player.sendMessage(new ComponentBuilder(JoinMeCommand.joinmeprefix + "Für diesen Server gibt es schon ein JoinMe!").color(ChatColor.RED).create());
                return;
            }

            if(joinmeedplayer.contains(player.getUniqueId())) {
                player.sendMessage(new ComponentBuilder(JoinMeCommand.joinmeprefix + "Du kannst nur alle 30 Minuten ein JoinMe erstellen!").color(ChatColor.RED).create());
                return;
            }

            // remember the server the JoinMe was made for, the player may move or leave later. Both
            // entries are copies of their own, so the tasks below remove only this JoinMe's entries
            // and say nothing while a later JoinMe, made after removeserver or removeplayer, is on.
            String joinmeserver = new String(player.getServer().getInfo().getName());
            UUID joinmeplayer = new UUID(player.getUniqueId().getMostSignificantBits(), player.getUniqueId().getLeastSignificantBits());

            // Built as a TextComponent so the hover and click events can be set on it.
            TextComponent msg = new TextComponent("§7[§bJoinMe§7] §b⚫ §eKlicke§7, um zu ihm zu springen!");
            msg.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    new ComponentBuilder("Klicke zu Joinen!").create()));
            // The click runs ConnectCommand with this server's name, which passes the JoinMe list
            // check there for as long as the entry stays in joinmeservers.
            msg.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/connect " + player.getServer().getInfo().getName()));

            // Both entries are added only after every refusal check, so a refused request leaves
            // both lists unchanged.
            joinmeservers.add(joinmeserver);
            joinmeedplayer.add(joinmeplayer);

            // Broadcasts six lines in order: blank padding, the creator and server line, the
            // clickable line, and padding again.
            ProxyServer.getInstance().broadcast(new ComponentBuilder(" ").create());
            ProxyServer.getInstance().broadcast(new ComponentBuilder(JoinMeCommand.joinmeprefix + " ").create());
            ProxyServer.getInstance().broadcast(new ComponentBuilder(JoinMeCommand.joinmeprefix + player.getDisplayName() + " §7spielt auf §6" + player.getServer().getInfo().getName() + "§7!").create());
            ProxyServer.getInstance().broadcast(msg);
            ProxyServer.getInstance().broadcast(new ComponentBuilder(JoinMeCommand.joinmeprefix + " ").create());
            ProxyServer.getInstance().broadcast(new ComponentBuilder(" ").create());

            // Runs two minutes after creation. The task holds the creator's player object, so the
            // removal message goes to the creator even if they have changed server since.
            ProxyServer.getInstance().getScheduler().schedule(Main.getPlugin(), new Runnable() {
                @Override
                public void run() {
                    joinmeservers.removeIf(name -> name == joinmeserver);
                    if (!joinmeservers.contains(joinmeserver)) {
                        player.sendMessage(new ComponentBuilder(JoinMeCommand.joinmeprefix + "Der Server " + joinmeserver + " wurde aus der JoinMe liste entfernt!").color(ChatColor.RED).create());
                    }
                }
            }, 2, TimeUnit.MINUTES);

            // Thirty minutes after creation the cooldown marker is removed, which matches the 30
            // minutes named in the cooldown message.
            ProxyServer.getInstance().getScheduler().schedule(Main.getPlugin(), new Runnable() {
                @Override
                public void run() {
                    joinmeedplayer.removeIf(uuid -> uuid == joinmeplayer);
                    if (!joinmeedplayer.contains(joinmeplayer)) {
                        player.sendMessage(new ComponentBuilder(JoinMeCommand.joinmeprefix + "Du kannst nun wieder ein JoinMe machen!").color(ChatColor.GREEN).create());
                    }
                }
            }, 30, TimeUnit.MINUTES);
        }
    }
}
