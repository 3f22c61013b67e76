/*
 * Base for the plugin tests: each test gets a fresh temporary folder and a new stub Server loaded
 * with the plugin, and everything it prints is captured in memory. run plays console lines and
 * returns only what was printed since the previous run. stop sends the stop line, so the plugin
 * disables and its database closes.
 */
package xyz.privalia.lightauth;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Loads the plugin into the stand-in server and plays console lines at it. */
abstract class JobTest {
    @TempDir
    File dir;
    Server server;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Length of output already returned, so that each run returns only the new text.
     */
    private int read;

    @BeforeEach
    void start() throws Exception {
        server = new Server(dir, new PrintStream(out, true, StandardCharsets.UTF_8));
        server.load();
    }

    @AfterEach
    void stop() {
        server.line("stop");
    }

    /** Runs the lines and returns what they printed. */
    String run(String... lines) {
        for (String line : lines) server.line(line);
        String all = out.toString(StandardCharsets.UTF_8);
        String printed = all.substring(read);
        read = all.length();
        return printed;
    }

    void register(String name) {
        // /register is sent twice because the second entry confirms the first; the waits let the
        // join prompt and the account save run.
        run("join " + name, "wait 10", "chat " + name + " /register secret1", "chat " + name + " /register secret1", "wait 10");
    }
}
