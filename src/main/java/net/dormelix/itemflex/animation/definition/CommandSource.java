package net.dormelix.itemflex.animation.definition;

/**
 * Identity a COMMAND event runs under; null falls back to CONSOLE on normalize.
 */
public enum CommandSource {

    /** The command runs from the console. */
    CONSOLE,

    /** The command runs as the player. */
    PLAYER
}
