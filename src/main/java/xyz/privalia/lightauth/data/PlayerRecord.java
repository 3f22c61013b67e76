package xyz.privalia.lightauth.data;

import java.util.UUID;

/** One stored account. Times are epoch milliseconds; otpSecret is null while 2FA is off. */
public record PlayerRecord(UUID uuid, String name, String passwordHash, String ip, long registered, long lastLogin, String otpSecret) {
}
