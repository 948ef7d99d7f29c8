/*
 * Moves a player to a named proxy server when they run /connect with exactly one argument, which
 * is the command the JoinMe broadcast's click runs. Players without joinme.bypass may only go to
 * servers listed in JoinMeCommand.joinmeservers, and bypass players may go to any registered
 * server. In both branches the target must exist, must pass the name check against the player's
 * current server, and must get a true result from PingUtil.PingServer on its port before the
 * connect is sent. Console senders and other argument counts get no reply.
 */
package tk.dordeto.joinme.command;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

import tk.dordeto.joinme.util.PingUtil;

public class ConnectCommand extends Command {
    
    public ConnectCommand(String command) {
        super(command);
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if(sender instanceof ProxiedPlayer) {
            if (args.length == 1) {
                String server = args[0];

                ProxiedPlayer player = (ProxiedPlayer) sender;

                // Null when no server is registered under this name, and both branches report that
                // case.
                ServerInfo info = ProxyServer.getInstance().getServerInfo(server);

                if(!player.hasPermission("joinme.bypass")) {
                    // Unknown servers also enter this branch, so they get the does-not-exist
                    // message rather than the not-joinable one. A known server that is not in the
                    // JoinMe list falls to the else below.
                    if(info == null || JoinMeCommand.joinmeservers.contains(info.getName())) {
                        if (info == null) {
                            player.sendMessage(new ComponentBuilder("Diesen Server gibt es nicht!").color(ChatColor.RED).create());
                            return;
                        } else {

                            if(info.getName() == player.getServer().getInfo().getName()) {
                                player.sendMessage(new ComponentBuilder("Du bist schon auf dem Server!").color(ChatColor.RED).create());
                                return;
                            }

                            String[] address = info.getSocketAddress().toString().split(":");
                            int port = Integer.parseInt(address[1]);

                            // The connect and the moving message happen only when PingServer
                            // returns true for this port; otherwise the player stays where they
                            // are.
                            if (PingUtil.PingServer(port)) {
                                player.connect(info);
                                player.sendMessage(new ComponentBuilder("Verschiebe zu " + info.getName() + "!").color(ChatColor.GREEN).create());

                            } else {
                                player.sendMessage(new ComponentBuilder("Dieser Server ist offline!").color(ChatColor.RED).create());
                            }

                        }
                    } else {
                        player.sendMessage(new ComponentBuilder("Dieser Server ist nicht joinbar mit einem JoinMe!").color(ChatColor.RED).create());
                    }
                } else {
                    // This bypass branch runs the same checks as above except the JoinMe list, so
                    // any registered server can be reached.
                    if (info == null) {
                        player.sendMessage(new ComponentBuilder("Diesen Server gibt es nicht!").color(ChatColor.RED).create());
                        return;
                    } else {

                        if(info.getName() == player.getServer().getInfo().getName()) {
                            player.sendMessage(new ComponentBuilder("Du bist schon auf dem Server!").color(ChatColor.RED).create());
                            return;
                        }

                        String[] address = info.getSocketAddress().toString().split(":");
                        int port = Integer.parseInt(address[1]);

                        if (PingUtil.PingServer(port)) {
                            player.connect(info);
                            player.sendMessage(new ComponentBuilder("Verschiebe zu " + info.getName() + "!").color(ChatColor.GREEN).create());
                        } else {
                            player.sendMessage(new ComponentBuilder("Dieser Server ist offline!").color(ChatColor.RED).create());
                        }

                    }
                }
            }
        }
    }
}
