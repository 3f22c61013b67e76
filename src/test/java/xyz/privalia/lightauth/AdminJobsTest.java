/*
 * Tests the /lightauth admin command on the simulated server: permission checks and help text, tab
 * completion, config reload, session revoke and password reset. Each test first registers a player
 * through JobTest.register, then plays console lines and asserts on the text they printed.
 */
package xyz.privalia.lightauth;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class AdminJobsTest extends JobTest {

    @Test
    void helpNeedsThePermission() {
        register("bob");
        assertTrue(run("chat bob /lightauth").contains("[bob] Insufficient permissions."));
        // The same command that bob was refused prints the help header once bob is an operator.
        assertTrue(run("op bob", "chat bob /lightauth").contains("[bob] LightAuth Admin"));
        assertTrue(run("console lightauth").contains("[console] /lightauth reload - Reload config"));
    }

    @Test
    void tabCompletion() {
        register("alice");
        assertTrue(run("tab console lightauth re").contains("[console tab] reload, reset"));
        assertTrue(run("tab console lightauth session revoke ").contains("[console tab] alice"));
        assertTrue(run("tab console lightauth migrate l").contains("[console tab] loginsecurity"));
        // The trailing space asks for completions of an empty word. Output that is the prefix with
        // nothing after it shows that an empty, non-null list came back, so the server did not
        // fall back to player names.
        assertTrue(run("tab alice lightauth ").contains("[alice tab] \n"));
    }

    @Test
    void reloadReadsTheEditedConfig() throws Exception {
        register("alice");
        Path config = dir.toPath().resolve("plugins/LightAuth/config.yml");
        // Turns IP sessions off on disk; the rejoin from the same IP stays locked only because the
        // reload picked up the change.
        Files.writeString(config, Files.readString(config).replace("ip-session: true", "ip-session: false"));
        assertTrue(run("console lightauth reload", "quit alice", "join alice", "wait 10", "chat alice hi").contains("(cancelled)"));
    }

    @Test
    void revokedSessionMustLogIn() {
        register("alice");
        // alice leaves before the revoke, and the waits let the queued database update finish. Her
        // rejoin from the same IP then stays locked because the stored last login is 0.
        assertTrue(run("quit alice", "console lightauth session revoke alice", "wait 10", "join alice", "wait 10", "chat alice hi").contains("(cancelled)"));
    }

    @Test
    void resetGivesATempPassword() {
        register("alice");
        // Three resets in one run: an unknown name, an unknown mode, then a valid reset whose
        // output carries the temp password.
        String out = run("console lightauth reset nobody", "console lightauth reset alice bogus", "console lightauth reset alice password", "wait 10");
        assertTrue(out.contains("Player not found.") && out.contains("Invalid mode."), out);
        // Pulls the eight word characters after Temp password: out of the whole output; (?s) lets
        // .* cross line breaks.
        String temp = out.replaceAll("(?s).*Temp password: (\\w{8}).*", "$1");
        // The old password is tried first and its output is not checked; the temp password must
        // then unlock chat.
        run("quit alice", "join alice", "wait 10", "chat alice /login secret1", "wait 10");
        assertTrue(run("chat alice /login " + temp, "wait 10", "chat alice hi").contains("<alice> hi"));
    }
}
