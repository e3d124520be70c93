package net.dormelix.itemflex.animation.definition;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.Particle;

/**
 * A timed side effect fired at a tick, optionally repeating.
 */
@Getter
public class TimelineEvent {

    /** Side-effect category. */
    private EventType type = EventType.PARTICLE;

    /** Zero-based tick at which the event fires. */
    private int tick;

    /**
     * Repeat interval in ticks. Zero fires the event exactly once at {@link #tick}.
     */
    private int every;

    /** Final tick of the repeat window; zero or negative means no limit. */
    @Setter
    private int until;

    // PARTICLE

    private String particle = "GLOW";

    /** Particle count. */
    private int count = 1;

    /**
     * Spread of particles on each axis, passed along with the count.
     */
    private double offsetX;
    private double offsetY;
    private double offsetZ;

    /** Extra particle speed. */
    private double speed;

    /** Vertical height at which the particle spawns. */
    private double height;

    // SOUND

    /**
     * Registry key string of the sound to play, normalized during
     * sanitization.
     */
    @Setter
    private String sound = "";

    /**
     * Volume is clamped to 0 through 10 and pitch to 0.5 through 2 on normalize.
     */
    private double volume = 1.0;
    private double pitch = 1.0;

    // COMMAND

    private String command = "";

    /** Who the command runs as. */
    private CommandSource source = CommandSource.CONSOLE;

    // MESSAGE

    /** Message text; click actions are rejected during sanitization. */
    private String message = "";

    // TEXT

    /** Zero-based logical line targeted by this event. */
    private int line;

    /** Replacement text content for the target line. */
    private String text = "";

    /** Particle resolved during sanitization. Never persisted. */
    @Setter
    private transient Particle resolvedParticle;

    /**
     * Fills in a missing command source and clamps numeric fields into range.
     */
    public void normalize() {
        if (source == null) source = CommandSource.CONSOLE;
        every = Math.max(0, every);
        // Count is capped at 500 so one event cannot spawn an unbounded number of particles; zero
        // is allowed.
        count = Math.clamp(count, 0, 500);
        volume = Math.clamp(volume, 0.0, 10.0);
        pitch = Math.clamp(pitch, 0.5, 2.0);
    }

    /**
     * Whether the event fires on the given tick. Repeating events stop firing
     * once their window ends.
     *
     * @param currentTick the 0-based timeline tick
     * @return true when the event should execute this tick
     */
    public boolean shouldFire(int currentTick) {
        if (currentTick < tick) return false;
        // With no repeat interval, until is ignored and the event fires only on its own tick.
        if (every <= 0) return currentTick == tick;
        if (until > 0 && currentTick > until) return false;
        // Example: tick 10, every 5, until 30 fires on 10, 15, 20, 25 and 30.
        return (currentTick - tick) % every == 0;
    }
}
