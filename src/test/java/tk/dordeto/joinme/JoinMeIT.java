/*
 * Drives the JoinMe plug-in end to end by feeding console lines to one shared StandInProxy and
 * checking the chat lines it records in StandInProxy.printed. start declares every backend server
 * on localhost, pointing each either at a socket held open for the whole run or at a port that
 * nothing listens on. Each test sends its lines through run, which returns only what those lines
 * printed, and then checks for the lines it expects.
 */
package tk.dordeto.joinme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInProxy;

/**
 * Runs the commands through the stand-in proxy, which loads the plug-in from its built jar. The
 * plug-in's lists are static, so each test has its own servers and players.
 */
public class JoinMeIT {

    /**
     * Every reply the plug-in itself sends starts with this prefix; the expected lines that omit
     * it are replies that come without it.
     */
    private static final String PREFIX = "[JoinMe] ⚫ ";
    /**
     * Kept open and never closed, so a TCP connection to its port succeeds for every test.
     */
    private static ServerSocket online;
    private static StandInProxy proxy;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port.
        online = new ServerSocket(0);
        int offline;
        // try-with-resources closes this socket at once, so its port is left with nothing
        // listening and connections to it are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            offline = closed.getLocalPort();
        }
        // Only "open" and "bypassed" point at the listening port; every other server points at the
        // closed one.
        String up = "=" + online.getLocalPort(), down = "=" + offline;
        // The proxy loads the plug-in jars from the target folder, so the jar must be built before
        // these tests run.
        proxy = new StandInProxy(new File("target"), "lobby" + down, "games" + down, "busy" + down, "arena" + down,
                "removed" + down, "cool" + down, "plain" + down, "closed" + down, "open" + up, "bypassed" + up);
    }

    /** Runs console lines and returns what was printed meanwhile. */
    private static List<String> run(String... lines) {
        // The list is static and also written by scheduled tasks, so clearing it first keeps
        // earlier output out of the result; the copy stops later prints from changing what the
        // caller holds.
        StandInProxy.printed.clear();
        for (String line : lines) {
            proxy.handle(line);
        }
        return new ArrayList<>(StandInProxy.printed);
    }

    private static void assertPrinted(List<String> printed, String... lines) {
        // containsAll ignores order and extra lines; the whole list is the failure message so all
        // output shows.
        assertTrue(printed.toString(), printed.containsAll(Arrays.asList(lines)));
    }

    @Test
    public void startEnablesThePlugin() throws Exception {
        Plugin plugin = ProxyServer.getInstance().getPluginManager().getPlugin("JoinMe");
        assertEquals("tk.dordeto.joinme.Main", plugin.getClass().getName());
        // getPlugin is called with a null target, so it must be static and return the instance the
        // proxy enabled.
        assertSame(plugin, plugin.getClass().getMethod("getPlugin").invoke(null));
    }

    @Test
    public void joinMeIsBroadcastToEveryPlayer() {
        // Only alice has joinme.command; bob is there just to receive the broadcast.
        run("join alice games joinme.command", "join bob lobby");
        List<String> printed = run("alice /joinme");
        // The broadcast reaches bob as six chat lines, while the click line also reaches alice
        // herself.
        assertEquals(6, printed.stream().filter(line -> line.startsWith("[bob] ")).count());
        assertPrinted(printed, "[bob] " + PREFIX + "alice spielt auf games!",
                "[alice] " + PREFIX + "Klicke, um zu ihm zu springen! {click: /connect games}",
                "[bob] " + PREFIX + "Klicke, um zu ihm zu springen! {click: /connect games}");
    }

    @Test
    public void joinMeIsRefusedInLobbyAndForAListedServerBeforeTheCooldown() {
        run("join carl lobby joinme.command", "join dora busy joinme.command", "join emil busy joinme.command");
        assertPrinted(run("carl /joinme"), "[carl] " + PREFIX + "Du kannst für die Lobby keine JoinMe ausführen!");
        run("dora /joinme");
        // Once busy is listed, dora's second try gets the same answer as emil, so the listing
        // check wins over her cooldown.
        assertPrinted(run("emil /joinme", "dora /joinme"), "[emil] " + PREFIX + "Für diesen Server gibt es schon ein JoinMe!",
                "[dora] " + PREFIX + "Für diesen Server gibt es schon ein JoinMe!");
    }

    @Test
    public void joinMeExpiresAndItsCooldownEndsWhenTheirTasksRun() {
        run("join fritz arena joinme.command", "join gerd plain", "fritz /joinme");
        // The test expects fritz's /joinme to add exactly two tasks, the expiry and then the
        // cooldown, as the last two entries; running them directly skips their real delays.
        Runnable expiry = StandInProxy.tasks.get(StandInProxy.tasks.size() - 2).getTask();
        Runnable cooldown = StandInProxy.tasks.get(StandInProxy.tasks.size() - 1).getTask();
        expiry.run();
        // The expiry ran outside run, so the line is read straight from the shared list.
        assertPrinted(StandInProxy.printed, "[fritz] " + PREFIX + "Der Server arena wurde aus der JoinMe liste entfernt!");
        // After expiry arena is no longer joinable, yet the cooldown still blocks a new JoinMe.
        assertPrinted(run("gerd /connect arena", "fritz /joinme"), "[gerd] Dieser Server ist nicht joinbar mit einem JoinMe!",
                "[fritz] " + PREFIX + "Du kannst nur alle 30 Minuten ein JoinMe erstellen!");
        cooldown.run();
        assertPrinted(StandInProxy.printed, "[fritz] " + PREFIX + "Du kannst nun wieder ein JoinMe machen!");
        // With the cooldown over, fritz can list arena again and gerd receives the broadcast.
        assertPrinted(run("fritz /joinme"), "[gerd] " + PREFIX + "fritz spielt auf arena!");
    }

    @Test
    public void helpAnswersTheUsage() {
        run("join hans plain joinme.command");
        assertPrinted(run("hans /joinme help"), "[hans] " + PREFIX + "Nutzte /joinme <removeserver/removeplayer> <Servername/playername>!");
    }

    @Test
    public void removeServerDeletesAListedJoinMeForAdminsOnly() {
        run("join ida removed joinme.command", "join jens plain joinme.command joinme.admin", "ida /joinme");
        // ida lacks joinme.admin, so she gets the permission refusal without the prefix.
        assertPrinted(run("ida /joinme removeserver removed"), "[ida] Du hast keine Recht für den Befehl!");
        assertPrinted(run("jens /joinme removeserver removed"), "[jens] " + PREFIX + "Für diesen Server wurde der JoinMe gelöscht!");
        // A second removal finds nothing listed for that server.
        assertPrinted(run("jens /joinme removeserver removed"), "[jens] " + PREFIX + "Für diesen Server wurde kein JoinMe erstellt!");
    }

    @Test
    public void removePlayerResetsACooldownForAdminsOnly() {
        run("join karl cool joinme.command", "join lena plain joinme.command joinme.admin", "karl /joinme");
        assertPrinted(run("karl /joinme removeplayer karl"), "[karl] Du hast keine Recht für den Befehl!");
        assertPrinted(run("lena /joinme removeplayer karl"), "[lena] " + PREFIX + "Der Countdown für den Spieler karl wurde resetet!");
        assertPrinted(run("lena /joinme removeplayer karl", "lena /joinme removeplayer nobody"),
                "[lena] " + PREFIX + "Dieser Spieler hat keinen Countdown!");
        // Both lines of the last run answer with the same message, so the count proves each one
        // replied and nothing else was printed.
        assertEquals(2, StandInProxy.printed.size());
    }

    @Test
    public void connectJoinsOnlyAListedOnlineServer() {
        // open is listed and online, closed is listed but offline, and olga has no permissions.
        run("join mia open joinme.command", "join nils closed joinme.command", "join olga plain", "mia /joinme", "nils /joinme");
        assertPrinted(run("olga /connect nowhere"), "[olga] Diesen Server gibt es nicht!");
        // bypassed is online but was never listed, so a player without joinme.bypass is refused.
        assertPrinted(run("olga /connect bypassed"), "[olga] Dieser Server ist nicht joinbar mit einem JoinMe!");
        assertPrinted(run("olga /connect closed"), "[olga] Dieser Server ist offline!");
        assertPrinted(run("olga /connect open"), "[olga] Verschiebe zu open!");
        // The first connect moved olga, so her server now reports open.
        assertPrinted(run("olga /connect open"), "[olga] Du bist schon auf dem Server!");
    }

    @Test
    public void connectWithBypassSkipsTheList() {
        // joinme.bypass lets paul connect to any declared server, listed or not, though offline
        // and unknown servers are still refused.
        run("join paul plain joinme.bypass");
        assertPrinted(run("paul /connect nowhere"), "[paul] Diesen Server gibt es nicht!");
        assertPrinted(run("paul /connect plain"), "[paul] Du bist schon auf dem Server!");
        assertPrinted(run("paul /connect lobby"), "[paul] Dieser Server ist offline!");
        assertPrinted(run("paul /connect bypassed", "paul /connect bypassed"), "[paul] Verschiebe zu bypassed!",
                "[paul] Du bist schon auf dem Server!");
    }

    @Test
    public void consoleAndOtherArgumentCountsGetNoReply() {
        run("join rosa open");
        // The console gets no reply, and a /connect with two arguments or none prints nothing.
        assertEquals(0, run("/joinme", "/connect open", "rosa /connect open plain", "rosa /connect").size());
    }
}
