package net.dormelix.itemflex.web;

import java.util.UUID;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

/**
 * A player's signed-in editor session, named by the id in its cookie.
 */
@RequiredArgsConstructor
public class EditorSession {

    /**
     * The generated constructor takes id, playerId, playerName and canEditCommands in this order.
     * expiresAt is set afterwards.
     */
    @Getter private final String id;
    private final UUID playerId;
    @Getter private final String playerName;
    /** Whether the player may add, change or remove COMMAND events. */
    @Getter private final boolean canEditCommands;
    /**
     * Volatile because every request pushes it forward, from any web thread.
     */
    @Getter @Setter private volatile long expiresAt;
}
