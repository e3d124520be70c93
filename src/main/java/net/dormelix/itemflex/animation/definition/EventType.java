package net.dormelix.itemflex.animation.definition;

/**
 * Category of a timeline event; decides which fields of the event are read and checked.
 */
public enum EventType {

    /** Spawns particles. */
    PARTICLE,

    /** Plays a sound. */
    SOUND,

    /** Dispatches a server command. */
    COMMAND,

    /** Sends a chat message. */
    MESSAGE,

    /** Replaces text display content for a given line. */
    TEXT
}
