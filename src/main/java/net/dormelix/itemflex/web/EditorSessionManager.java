/*
 * Issues short-lived login tokens for a player and exchanges each one for an editor session with a
 * sliding expiry. A caller first gets a token from createLoginToken, then redeem turns it into a
 * session whose random id is later looked up with getSession. Both maps are concurrent, so these
 * calls may come from different threads.
 */
package net.dormelix.itemflex.web;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;

public class EditorSessionManager {

    private static final long LOGIN_TOKEN_LIFETIME = TimeUnit.MINUTES.toMillis(5);

    private final SecureRandom random = new SecureRandom();
    private final long sessionLifetime;
    private final Map<String, LoginToken> loginTokens = new ConcurrentHashMap<>();
    private final Map<String, EditorSession> sessions = new ConcurrentHashMap<>();

    public EditorSessionManager(int sessionMinutes) {
        // Clamps to at least one minute, so 0 or -5 gives 60000 ms and 30 gives 1800000 ms.
        this.sessionLifetime = TimeUnit.MINUTES.toMillis(Math.max(1, sessionMinutes));
    }

    public String createLoginToken(@NonNull UUID playerId, @NonNull String playerName, boolean canEditCommands) {
        // Both maps are only pruned here, so a session that is never looked up again stays in
        // memory until the next token is created.
        purgeExpired();
        String token = randomString();
        loginTokens.put(token, new LoginToken(playerId, playerName, canEditCommands,
                System.currentTimeMillis() + LOGIN_TOKEN_LIFETIME));
        return token;
    }

    public Optional<EditorSession> redeem(String token) {
        if (token == null) {
            return Optional.empty();
        }
        // Login tokens are single-use: removed whether or not they are still valid
        LoginToken loginToken = loginTokens.remove(token);
        // The comparison is strict, so a token is still accepted in the exact millisecond it
        // expires; getSession and purgeExpired use the same rule.
        if (loginToken == null || loginToken.expiresAt() < System.currentTimeMillis()) {
            return Optional.empty();
        }

        EditorSession session = new EditorSession(randomString(), loginToken.playerId(),
                loginToken.playerName(), loginToken.canEditCommands());
        // The session's full lifetime counts from redemption, not from token creation.
        session.setExpiresAt(System.currentTimeMillis() + sessionLifetime);
        sessions.put(session.getId(), session);
        return Optional.of(session);
    }

    public Optional<EditorSession> getSession(String id) {
        if (id == null) {
            return Optional.empty();
        }
        EditorSession session = sessions.get(id);
        if (session == null) {
            return Optional.empty();
        }
        long now = System.currentTimeMillis();
        if (session.getExpiresAt() < now) {
            sessions.remove(id);
            return Optional.empty();
        }
        // Each access extends the session's lifetime
        session.setExpiresAt(now + sessionLifetime);
        return Optional.of(session);
    }

    public long getSessionLifetimeSeconds() {
        // Because the lifetime is built from whole minutes, this is always a multiple of 60, such
        // as 1800 for 30 minutes.
        return TimeUnit.MILLISECONDS.toSeconds(sessionLifetime);
    }

    public void clear() {
        loginTokens.clear();
        sessions.clear();
    }

    private void purgeExpired() {
        long now = System.currentTimeMillis();
        loginTokens.values().removeIf(token -> token.expiresAt() < now);
        sessions.values().removeIf(session -> session.getExpiresAt() < now);
    }

    private String randomString() {
        // 32 random bytes encode to a 43-character URL-safe string with no padding.
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private record LoginToken(UUID playerId, String playerName, boolean canEditCommands, long expiresAt) {
    }
}
