/*
 * Drives the SyroNo plug-in built into target/classes through StandInServer, typing console lines
 * and passing ticks, then checking the lines it printed. start writes an optional config.yml into
 * a fresh temporary folder, builds the server on a PrintStream over one byte buffer and loads the
 * plug-in. run and tick then drain that buffer, so each check sees only what the steps since the
 * last drain printed. The tests expect one countdown step per 20 ticks. Players get their spots
 * from join order: the first at x 0, the next at x 16, and so on.
 */
package cz.syrono;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Each test loads the built plug-in into the stand-in server and types what players would. */
class SyroNoTest {

    /**
     * JUnit gives each test a new empty folder; it is the server's base folder, so the plug-in's
     * data folder is plugins/SyroNo inside it.
     */
    @TempDir
    Path folder;

    /**
     * Collects everything the server and plug-in print, log lines included; run empties it after
     * each read.
     */
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    /**
     * Made anew by start in each test; its constructor also makes it the server behind Bukkit's
     * static methods.
     */
    private StandInServer server;

    /**
     * Returns what loading and enabling printed, such as the enable log line. With config null no
     * file is written, so saveDefaultConfig copies the one packaged with the classes. Given text
     * is written first, and saveDefaultConfig leaves an existing file alone, so keys left out get
     * whatever default the plug-in passes to getInt or getLong.
     */
    private String start(String config) throws Exception {
        if (config != null) {
            Path file = folder.resolve("plugins/SyroNo/config.yml");
            Files.createDirectories(file.getParent());
            Files.writeString(file, config);
        }
        // Auto-flush is on, so each println lands in the buffer before run reads it.
        server = new StandInServer(folder.toFile(), new PrintStream(bytes, true, StandardCharsets.UTF_8));
        // Reads plugin.yml and the classes from the build output, so the main code must be
        // compiled before these tests run.
        server.load(new File("target/classes"));
        return run();
    }

    /** Acts on each line as the console does, and returns all that was printed since the last call. */
    private String run(String... lines) {
        for (String line : lines) {
            server.handle(line);
        }
        // Decoded with the same UTF-8 the PrintStream encodes with, so the » in messages survives.
        String output = bytes.toString(StandardCharsets.UTF_8);
        bytes.reset();
        return output;
    }

    /**
     * All count ticks pass in one call, so every task due in that span runs before the output is
     * read.
     */
    private String tick(int count) {
        server.tick(count);
        return run();
    }

    /**
     * Each expected text must be followed by a line separator, so it has to end a printed line. A
     * line that only starts with it does not match, while a longer line ending in it does.
     */
    private static void assertSaw(String output, String... lines) {
        for (String line : lines) {
            assertTrue(output.contains(line + System.lineSeparator()), () -> "missing \"" + line + "\" in:\n" + output);
        }
    }

    /** alice asks bob, and bob accepts with the click command; returns what followed. */
    private String acceptedRequest() {
        // Needs alice and bob online; accepts through the namespaced label, the same command the
        // ACCEPT button carries.
        run("alice /tpa bob");
        return run("bob /syrono:tpaccept alice");
    }

    @Test
    void enableSavesDefaultConfigAndLogsSettings() throws Exception {
        // No config is given, so the packaged defaults are saved and their values show up in the
        // enable log.
        String log = start(null);

        String config = Files.readString(folder.resolve("plugins/SyroNo/config.yml"));
        assertTrue(config.contains("teleport-delay-seconds: 3"));
        assertTrue(config.contains("teleport-cooldown-seconds: 120"));
        assertTrue(config.contains("request-expiration-seconds: 60"));
        assertSaw(log, "[INFO] [SyroNo] SyroNo 1.0.0 is enabled (delay 3 s, cooldown 120 s).");
    }

    @Test
    void settingsClampToTheirFloors() throws Exception {
        // A delay of -4 and a cooldown of -1 are logged as 0, and an expiration of 0 is shown as 5
        // s, so 5 s is the floor for requests.
        String log = start("teleport-delay-seconds: -4\nteleport-cooldown-seconds: -1\nrequest-expiration-seconds: 0\n");
        run("join alice", "join bob");

        assertSaw(log, "[INFO] [SyroNo] SyroNo 1.0.0 is enabled (delay 0 s, cooldown 0 s).");
        assertSaw(run("alice /tpa bob"), "[bob] The clickable option expires in 5 s.");
    }

    @Test
    void tpaSendsRequestWithButtons() throws Exception {
        start(null);
        run("join alice", "join bob");

        String output = run("alice /tpa bob");

        // Buttons print as their text followed by the click command in angle brackets, the form
        // StandInServer gives clickable components; the default 60 s expiration reads as 1 min.
        assertSaw(output,
                "[alice] SyroNo » Teleport request sent to player bob.",
                "[bob] SyroNo » Player alice wants to teleport to you.",
                "[bob]                  [ACCEPT] </syrono:tpaccept alice>     [DENY] </syrono:tpdeny alice>",
                "[bob] The clickable option expires in 1 min.");
    }

    @Test
    void acceptCountsDownTeleportsAndStartsCooldown() throws Exception {
        start(null);
        run("join alice", "join bob", "join carol", "alice /tpa carol");

        assertSaw(acceptedRequest(),
                "[bob] SyroNo » You accepted the teleport request from alice.",
                "[alice] SyroNo » bob accepted your request. Teleporting in 3 s.");
        // alice asked carol first; by the time bob has accepted, that request no longer counts for
        // carol.
        assertSaw(run("carol /tpaccept"), "[carol] SyroNo » You do not have any active TPA requests.");
        // The countdown shows 3 on the first tick, 2 twenty ticks later and 1 twenty after that.
        // The teleport lines are expected within 21 more ticks, 62 in all for the 3 s delay.
        assertSaw(tick(1), "[alice] (action bar) Teleporting in 3...");
        assertSaw(tick(20), "[alice] (action bar) Teleporting in 2...");
        assertSaw(tick(20), "[alice] (action bar) Teleporting in 1...");
        // (16.0, 64.0, 0.0) is bob's join spot, since he joined second.
        assertSaw(tick(21),
                "* alice is now at (16.0, 64.0, 0.0)",
                "[alice] SyroNo » You were teleported to player bob.",
                "[bob] SyroNo » alice teleported to you.");

        // The 120 s cooldown reads as 2 min; after op, the same request goes through despite it.
        assertSaw(run("alice /tpa bob"), "[alice] SyroNo » You can use TPA again in 2 min.");
        assertSaw(run("op alice", "alice /tpa bob"), "[alice] SyroNo » Teleport request sent to player bob.");
    }

    @Test
    void denyTellsBothAndDropsTheRequest() throws Exception {
        start(null);
        run("join alice", "join bob", "alice /tpa bob");

        // bob has only one request, so deny needs no name.
        assertSaw(run("bob /tpdeny"),
                "[bob] SyroNo » You denied the teleport request from alice.",
                "[alice] SyroNo » bob denied your teleport request.");
        assertSaw(run("bob /tpaccept"), "[bob] SyroNo » You do not have any active TPA requests.");
    }

    @Test
    void requestExpires() throws Exception {
        // An expiration of 0 is raised to the 5 s floor, which the test waits out below.
        start("request-expiration-seconds: 0\n");
        run("join alice", "join bob", "alice /tpa bob");

        // Real time passes here with no ticks; only the 20 ticks after it let the plug-in send the
        // expiry message.
        Thread.sleep(5_000L);

        assertSaw(tick(20), "[alice] SyroNo » Your TPA request expired.");
        assertSaw(run("bob /tpaccept"), "[bob] SyroNo » You do not have any active TPA requests.");
    }

    @Test
    void quitCancelsCountdownAndRequests() throws Exception {
        start(null);
        // bob both asks carol and is asked by carol, then accepts alice, whose countdown the first
        // tick starts. His quit therefore touches a countdown and requests in both directions.
        run("join alice", "join bob", "join carol", "bob /tpa carol", "carol /tpa bob");
        acceptedRequest();
        tick(1);

        assertSaw(run("quit bob"), "[alice] SyroNo » Teleportation was cancelled because the player disconnected.");
        // 100 ticks is well past the 3 s countdown, so no teleport line means it was stopped.
        assertFalse(tick(100).contains("is now at"));
        assertSaw(run("carol /tpaccept"), "[carol] SyroNo » You do not have any active TPA requests.");
        // bob rejoins with the same UUID, since it is derived from his name, so this shows carol's
        // request to him was dropped, not just lost to a new id.
        assertSaw(run("join bob", "bob /tpaccept"), "[bob] SyroNo » You do not have any active TPA requests.");
    }

    @Test
    void tabCompletesPlayersAndRequesters() throws Exception {
        start(null);
        // alice cannot see dave, and bobby joins before bob.
        run("join alice", "join bobby", "join bob", "join carol", "join dave", "hide alice dave");

        // The trailing space leaves an empty last argument, which matches every name. alice
        // herself and the hidden dave are left out, and the names come back sorted, bob before
        // bobby.
        assertSaw(run("alice tab /tpa "), "[alice] tab: bob, bobby, carol");
        // The prefix matches regardless of case.
        assertSaw(run("alice tab /tpa BO"), "[alice] tab: bob, bobby");
        run("bobby /tpa alice", "carol /tpa alice");
        // For tpaccept the names offered are those who have asked alice.
        assertSaw(run("alice tab /tpaccept "), "[alice] tab: bobby, carol");
    }

    @Test
    void consoleIsRefused() throws Exception {
        start(null);
        run("join bob");

        // A line starting with a slash is run by the console sender, which is not a Player.
        assertSaw(run("/tpa bob"), "[console] Only players can use this command.");
    }

    @Test
    void disableStopsCountdown() throws Exception {
        start(null);
        run("join alice", "join bob");
        acceptedRequest();
        tick(1);

        // Goes through setEnabled(false), so the plug-in's onDisable runs.
        server.disable();

        // The countdown begun by the first tick must print nothing at all over 100 more ticks.
        assertEquals("", tick(100));
    }

    @Test
    void tpaRefusals() throws Exception {
        start(null);
        // carol is denied syrono.tpa for herself, and alice cannot see dave.
        run("join alice", "join bob", "join carol", "join dave", "hide alice dave", "perm carol syrono.tpa false");

        assertSaw(run("carol /tpa bob"), "[carol] SyroNo » You do not have permission to use this command.");
        assertSaw(run("alice /tpa"), "[alice] SyroNo » Usage: /tpa <player>");
        assertSaw(run("alice /tpa zed"), "[alice] SyroNo » Player zed is not online.");
        // A player hidden from the sender is reported as not online.
        assertSaw(run("alice /tpa dave"), "[alice] SyroNo » Player dave is not online.");
        // Names are compared regardless of case, so ALICE is alice herself.
        assertSaw(run("alice /tpa ALICE"), "[alice] SyroNo » You cannot teleport to yourself.");
        run("alice /tpa carol");
        assertSaw(run("alice /tpa carol"), "[alice] SyroNo » You already have a pending request to this player.");
        // This starts a countdown for alice toward bob, which blocks her next request.
        acceptedRequest();
        assertSaw(run("alice /tpa carol"), "[alice] SyroNo » Another teleportation is already being prepared.");
    }

    @Test
    void acceptRefusalsAndChoiceByName() throws Exception {
        start(null);
        run("join alice", "join bob", "join carol");

        assertSaw(run("alice /tpaccept"), "[alice] SyroNo » You do not have any active TPA requests.");
        run("bob /tpa alice", "carol /tpa alice");
        // The test takes the two names in either order.
        String several = run("alice /tpaccept");
        assertTrue(several.contains("[alice] SyroNo » You have multiple requests. Specify a player: bob, carol")
                || several.contains("[alice] SyroNo » You have multiple requests. Specify a player: carol, bob"), several);
        assertSaw(run("alice /tpaccept zed"), "[alice] SyroNo » You do not have an active TPA request from this player.");
        // More than one name gives the usage message.
        assertSaw(run("alice /tpaccept bob carol"), "[alice] SyroNo » Usage: /tpaccept [player]");
        // The name matches regardless of case; accepting carol leaves bob's request, which the
        // next bare tpaccept takes.
        assertSaw(run("alice /tpaccept CAROL"), "[alice] SyroNo » You accepted the teleport request from carol.");
        assertSaw(run("alice /tpaccept"), "[alice] SyroNo » You accepted the teleport request from bob.");
    }

}
