package xyz.privalia.lightauth;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import com.warrenstrange.googleauth.GoogleAuthenticator;

class PlayerJobsTest extends JobTest {

    @Test
    void startMakesConfigAndDatabase() {
        // Both files come from onEnable: the config from saveDefaultConfig and the database from
        // the Database constructor.
        assertTrue(new File(dir, "plugins/LightAuth/config.yml").isFile());
        assertTrue(new File(dir, "plugins/LightAuth/lightauth.db").isFile());
    }

    @Test
    void lockedUntilRegisteredThenItemsComeBackAtLogin() {
        // wait 40 gives the action-bar animation time to run. look is not an event and always
        // prints, while the move, the chat and /lightauth are each cancelled while alice is
        // unregistered.
        String out = run("join alice", "wait 40", "look alice", "move alice 5 64 5", "chat alice hi", "chat alice /lightauth");
        assertTrue(out.contains("action bar: ✨ /register <password>"), out);
        assertTrue(out.endsWith("(cancelled)\n(cancelled)\n(cancelled)\n"), out);
        out = run("chat alice /register secret1", "chat alice /register secret1", "wait 10", "move alice 5 64 5", "chat alice hi");
        assertTrue(out.contains("<alice> hi") && !out.contains("(cancelled)"), out);
        // Diamonds given after registration are hidden on a rejoin from another IP, so look shows
        // an empty inventory until login.
        out = run("give alice DIAMOND 3", "quit alice", "join alice 127.0.0.2", "wait 40", "look alice");
        assertTrue(out.contains("action bar: ✨ /login <password>") && out.contains("inventory: empty"), out);
        assertTrue(run("chat alice /login secret1", "wait 10", "look alice").contains("inventory: DIAMOND x3"));
    }

    @Test
    void quitBeforeLoginKeepsTheHiddenItems() {
        register("alice");
        // Quitting and rejoining before login must not replace the saved copy with the empty
        // inventory; this relies on saveSessionInventory keeping the first copy.
        run("give alice DIAMOND 3", "quit alice", "join alice 127.0.0.2", "wait 10", "quit alice", "join alice 127.0.0.2", "wait 10");
        assertTrue(run("chat alice /login secret1", "wait 10", "look alice").contains("inventory: DIAMOND x3"));
    }

    @Test
    void registerRules() {
        // The sequence is: no argument, a password that is too short, a first entry, a mismatching
        // confirmation, then secret2 again.
        String out = run("join alice", "wait 10", "chat alice /register", "chat alice /register abc",
                "chat alice /register secret1", "chat alice /register secret2", "chat alice /register secret2");
        assertTrue(out.contains("Usage: /register <password>") && out.contains("Password too short"), out);
        // After the mismatch the next entry is a first one again, not a confirmation.
        assertTrue(out.contains("Passwords mismatch. Start over.") && out.endsWith("UI_BUTTON_CLICK\n"), out);
        // The run before left secret2 as a pending first entry, so this one confirms it and
        // registers alice.
        run("chat alice /register secret2", "wait 10", "quit alice", "join alice 127.0.0.2", "wait 10");
        // From another IP alice is locked again, and /register is refused because the account
        // exists.
        assertTrue(run("chat alice /register secret2").contains("Account already registered. Use /login."));
    }

    @Test
    void loginRulesAndKickAfterFiveFailures() {
        // bob never registered, so /login points him to /register.
        assertTrue(run("join bob", "wait 10", "chat bob /login secret1").contains("Account not registered. Use /register."));
        register("alice");
        String out = run("quit alice", "join alice 127.0.0.2", "wait 10", "chat alice /login", "chat alice /login bad", "wait 10");
        // One failure leaves four, so the limit is five attempts.
        assertTrue(out.contains("Usage: /login <password>") && out.contains("Incorrect password (4 left)."), out);
        // The fourth failure reports 1 left and the fifth kicks alice; wait 20 lets the kick
        // happen.
        out = run("chat alice /login bad", "chat alice /login bad", "chat alice /login bad", "chat alice /login bad", "wait 20");
        assertTrue(out.contains("(1 left)") && out.contains("[alice kicked] Authentication failed too many times."), out);
    }

    @Test
    void ipSessionRestoredOnlyFromTheSameIp() {
        register("alice");
        // A rejoin from the same default IP restores the session, while the next line's rejoin
        // from another IP stays locked.
        assertTrue(run("quit alice", "join alice", "wait 10", "chat alice hi").contains("<alice> hi"));
        assertTrue(run("quit alice", "join alice 127.0.0.2", "wait 10", "chat alice hi").contains("(cancelled)"));
    }

    @Test
    void otpSetupThenLoginWithCode() {
        register("alice");
        // Confirming before /otp, then /otp itself, a non-numeric code and a wrong code; the key
        // is taken from the key message.
        String out = run("chat alice /otp 1", "chat alice /otp", "chat alice /otp abc", "chat alice /otp 1");
        String key = out.replaceAll("(?s).*authenticator app: (\\w+).*", "$1");
        assertTrue(out.contains("Run /otp first.") && out.contains("must be numeric") && out.contains("Invalid OTP code."), out);
        GoogleAuthenticator gAuth = new GoogleAuthenticator();
        // The current TOTP code is computed from the key with the same authenticator library.
        assertTrue(run("chat alice /otp " + gAuth.getTotpPassword(key), "wait 10").contains("2FA enabled"));
        // After the right password, a player with 2FA still needs a code, and 1 is refused.
        out = run("quit alice", "join alice", "wait 10", "chat alice /login secret1", "wait 10", "chat alice /login 1", "wait 10");
        assertTrue(out.contains("Please enter your 2FA code") && out.contains("Invalid OTP code."), out);
        out = run("chat alice /login " + gAuth.getTotpPassword(key), "wait 10", "chat alice hi");
        assertTrue(out.contains("<alice> hi"), out);
        // Resetting OTP from the console turns 2FA off, so the password alone then unlocks chat.
        run("quit alice", "console lightauth reset alice otp", "wait 10", "join alice", "wait 10", "chat alice /login secret1", "wait 10");
        assertFalse(run("chat alice hi").contains("(cancelled)"));
    }
}
