/*
 * A stand-in for the BungeeCord proxy, which no registry here serves. It does the host's part and
 * no more: it loads the plug-in jars of a folder through the API's own PluginManager, declares the
 * backend servers given as name=port pairs on localhost, and reads its console a line each:
 *   join <player> <server> [permission...]   a player joins on that server
 *   <player> /<command> [args]               that player types the command in chat
 *   /<command> [args]                        the proxy console types it
 * Usage: java standin.StandInProxy <plugins folder> <name=port>...
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy extends ProxyServer {

    /** Every line printed to a player or the console, for the tests to read. */
    public static final List<String> printed = new CopyOnWriteArrayList<>();
    /** Every scheduled task, so that it can be cancelled and the tests can run it without waiting. */
    public static final List<ScheduledTask> tasks = new CopyOnWriteArrayList<>();

    private final Logger logger = Logger.getLogger("StandInProxy");
    private final PluginManager pluginManager = new PluginManager(this);
    private final Map<String, ServerInfo> servers = new HashMap<>();
    private final Map<String, ProxiedPlayer> players = new ConcurrentHashMap<>();
    private final CommandSender console = stub(CommandSender.class, (method, args) -> {
        switch (method) {
            case "getName": return "console";
            case "hasPermission": return true;
            case "sendMessage": return print("console", args[args.length - 1]);
            default: throw no(method);
        }
    });
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        return thread;
    });
    private final TaskScheduler scheduler = stub(TaskScheduler.class, (method, args) -> {
        if (!method.equals("schedule") || args.length != 4) throw no(method);
        Runnable task = (Runnable) args[1];
        // Only the one-shot delayed schedule is answered here; runAsync and repeating schedules
        // throw, unlike BungeeCord, which runs them.
        ScheduledFuture<?> future = executor.schedule(task, (Long) args[2], (TimeUnit) args[3]);
        ScheduledTask scheduled = stub(ScheduledTask.class, (taskMethod, taskArgs) -> {
            switch (taskMethod) {
                case "getTask": return task;
                case "cancel": return future.cancel(false);
                default: throw no(taskMethod);
            }
        });
        tasks.add(scheduled);
        return scheduled;
    });
    private final ProxyConfig config = stub(ProxyConfig.class, (method, args) -> {
        // Fixed at false here, where BungeeCord reads this setting from its configuration.
        if (method.equals("isLogCommands")) return false;
        throw no(method);
    });

    public StandInProxy(File pluginsFolder, String... serverPorts) {
        for (String serverPort : serverPorts) {
            String[] nameAndPort = serverPort.split("=");
            String name = nameAndPort[0];
            InetSocketAddress address = new InetSocketAddress("localhost", Integer.parseInt(nameAndPort[1]));
            servers.put(name, stub(ServerInfo.class, (method, args) -> {
                switch (method) {
                    case "getName": return name;
                    case "getSocketAddress": return address;
                    default: throw no(method);
                }
            }));
        }
        ProxyServer.setInstance(this);
        pluginManager.detectPlugins(pluginsFolder);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    public static void main(String[] args) throws IOException {
        StandInProxy proxy = new StandInProxy(new File(args[0]), Arrays.copyOfRange(args, 1, args.length));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            proxy.handle(line.trim());
        }
    }

    /** Runs one console line. */
    public void handle(String line) {
        String[] words = line.split(" +");
        boolean known;
        if (words[0].equals("join")) {
            join(words[1], servers.get(words[2]), Arrays.asList(words).subList(3, words.length));
            known = true;
        } else if (line.startsWith("/")) {
            known = pluginManager.dispatchCommand(console, line.substring(1));
        } else {
            known = pluginManager.dispatchCommand(players.get(words[0]), line.substring(words[0].length()).trim().substring(1));
        }
        if (!known) logger.info("Not a proxy command: " + line);
    }

    private void join(String name, ServerInfo first, List<String> permissions) {
        UUID uuid = UUID.randomUUID();
        ServerInfo[] current = {first};
        Server server = stub(Server.class, (method, args) -> {
            if (method.equals("getInfo")) return current[0];
            throw no(method);
        });
        players.put(name, stub(ProxiedPlayer.class, (method, args) -> {
            switch (method) {
                case "getName": case "getDisplayName": return name;
                case "getUniqueId": return uuid;
                // Permissions come only from the join line; nothing here uses BungeeCord's
                // configured groups or default permissions.
                case "hasPermission": return permissions.contains(args[0]);
                case "getServer": return server;
                // The server switch happens at once with no connection to the backend, unlike
                // BungeeCord, which connects asynchronously and may fail.
                case "connect": current[0] = (ServerInfo) args[0]; return null;
                case "sendMessage": return print(name, args[args.length - 1]);
                default: throw no(method);
            }
        }));
    }

    /** Prints a message as its receiver sees it, without colours, and the command a click runs. */
    private static Object print(String receiver, Object message) {
        BaseComponent[] components = message instanceof BaseComponent[] ? (BaseComponent[]) message
                : message instanceof BaseComponent ? new BaseComponent[] {(BaseComponent) message}
                : TextComponent.fromLegacyText((String) message);
        StringBuilder line = new StringBuilder("[" + receiver + "] " + ChatColor.stripColor(TextComponent.toLegacyText(components)));
        for (BaseComponent component : components) {
            if (component.getClickEvent() != null) line.append(" {click: ").append(component.getClickEvent().getValue()).append("}");
        }
        System.out.println(line);
        printed.add(line.toString());
        return null;
    }

    private interface Answer {
        Object answer(String method, Object[] args);
    }

    /** An interface whose methods are answered by name; the ones nobody calls throw. */
    private static <T> T stub(Class<T> type, Answer answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> answer.answer(method.getName(), args)));
    }

    private static UnsupportedOperationException no(String member) {
        return new UnsupportedOperationException(member + " is not part of the stand-in");
    }

    @Override public Logger getLogger() { return logger; }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public ServerInfo getServerInfo(String name) { return servers.get(name); }
    @Override public ProxiedPlayer getPlayer(String name) { return players.get(name); }
    @Override public TaskScheduler getScheduler() { return scheduler; }
    @Override public ProxyConfig getConfig() { return config; }
    /**
     * Always empty here, where BungeeCord takes the disabled commands from its configuration.
     */
    @Override public Collection<String> getDisabledCommands() { return Collections.emptyList(); }
    /**
     * Returns the key unformatted, where BungeeCord looks it up in its message bundle and fills in
     * the arguments.
     */
    @Override public String getTranslation(String name, Object... args) { return name; }

    @Override public void broadcast(BaseComponent... message) {
        players.values().forEach(player -> player.sendMessage(message));
    }

    @Override public void broadcast(BaseComponent message) {
        players.values().forEach(player -> player.sendMessage(message));
    }

    /**
     * These methods throw here, although BungeeCord answers every one of them.
     */
    @Override public String getName() { throw no("getName"); }
    @Override public String getVersion() { throw no("getVersion"); }
    @Override public Collection<ProxiedPlayer> getPlayers() { throw no("getPlayers"); }
    @Override public ProxiedPlayer getPlayer(UUID uuid) { throw no("getPlayer"); }
    @Override public Map<String, ServerInfo> getServers() { throw no("getServers"); }
    @Override public ConfigurationAdapter getConfigurationAdapter() { throw no("getConfigurationAdapter"); }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw no("setConfigurationAdapter"); }
    @Override public ReconnectHandler getReconnectHandler() { throw no("getReconnectHandler"); }
    @Override public void setReconnectHandler(ReconnectHandler handler) { throw no("setReconnectHandler"); }
    @Override public void stop() { throw no("stop"); }
    @Override public void stop(String reason) { throw no("stop"); }
    @Override public void registerChannel(String channel) { throw no("registerChannel"); }
    @Override public void unregisterChannel(String channel) { throw no("unregisterChannel"); }
    @Override public Collection<String> getChannels() { throw no("getChannels"); }
    @Override public String getGameVersion() { throw no("getGameVersion"); }
    @Override public int getProtocolVersion() { throw no("getProtocolVersion"); }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw no("constructServerInfo"); }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw no("constructServerInfo"); }
    @Override public CommandSender getConsole() { throw no("getConsole"); }
    @Override public File getPluginsFolder() { throw no("getPluginsFolder"); }
    @Override public int getOnlineCount() { throw no("getOnlineCount"); }
    @Override public void broadcast(String message) { throw no("broadcast"); }
    @Override public Collection<ProxiedPlayer> matchPlayer(String match) { throw no("matchPlayer"); }
    @Override public Title createTitle() { throw no("createTitle"); }
    @Override public Unsafe unsafe() { throw no("unsafe"); }
}
