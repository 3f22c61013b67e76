package xyz.privalia.lightauth.auth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.mindrot.jbcrypt.BCrypt;

/**
 * New passwords are hashed with BCrypt. Verifying also accepts the SHA256 form that migrated
 * accounts bring: $SHA$salt$hex, where hex is sha256(sha256(password) + salt).
 */
public final class PasswordUtil {
    private PasswordUtil() {}

    public static String hash(String password) {
        return BCrypt.hashpw(password, BCrypt.gensalt());
    }

    public static boolean verify(String password, String hash) {
        if (hash.startsWith("$SHA$")) {
            String[] parts = hash.split("\\$");
            return sha256(sha256(password) + parts[2]).equalsIgnoreCase(parts[3]);
        }
        return BCrypt.checkpw(password, hash);
    }

    private static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
