/*
 * Registers the joinme and connect commands with the proxy when the plugin is enabled, and keeps
 * the plugin in a static field for scheduling.
 */
package tk.dordeto.joinme;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;

import tk.dordeto.joinme.command.ConnectCommand;
import tk.dordeto.joinme.command.JoinMeCommand;

public final class Main extends Plugin {

    private static Main instance;

    @Override
    public void onEnable() {

        ProxyServer.getInstance().getPluginManager().registerCommand(this, new JoinMeCommand("joinme"));
        ProxyServer.getInstance().getPluginManager().registerCommand(this, new ConnectCommand("connect"));

        instance = this;
    }

    @Override
    public void onDisable() {

    }

    /**
     * Returns null until onEnable has run.
     */
    public static Main getPlugin() { return instance;}
}
