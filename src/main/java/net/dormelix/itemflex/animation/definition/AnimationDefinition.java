package net.dormelix.itemflex.animation.definition;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.Sound;

/**
 * A complete animation definition: spawn, item and text settings plus the
 * keyframe tracks and timeline events that drive playback.
 */
@Getter
public class AnimationDefinition {

    /** Upper bound for {@link #duration}; no animation may play longer than this. */
    public static final int MAX_DURATION = 1200;

    /** Upper bound for the number of keyframe tracks in a definition. */
    public static final int MAX_TRACKS = 100;

    /** Upper bound for the number of timeline events in a definition. */
    public static final int MAX_EVENTS = 500;

    /** Name of the animation; not serialized. */
    @Setter
    private transient String name;

    /** Optional permission gate. */
    private String permission = "";

    private int priority = 0;

    /** Total playback time in ticks. */
    private int duration = 93;

    private SpawnSettings spawn = new SpawnSettings();
    private ItemSettings item = new ItemSettings();
    private TextSettings text = new TextSettings();

    /** Keyframe transform tracks. */
    private List<Track> tracks = new ArrayList<>();

    /** Timed particle / sound / command / message / text cues. */
    private List<TimelineEvent> events = new ArrayList<>();

    /**
     * Resolves a sound reference, given either as a namespaced key or as a
     * {@link Sound} enum name, to a registry key string.
     *
     * @param input the sound as written in the file (key or legacy enum name)
     * @return the namespaced key string, or null when the sound does not exist
     */
    public static String resolveSoundKey(String input) {
        if (input == null || input.isBlank()) return null;
        String trimmed = input.trim();

        // Keys are lowercased before parsing because namespaced keys only accept lowercase, so
        // "Minecraft:Entity.X" still resolves; fromString returns null for malformed text.
        NamespacedKey key = NamespacedKey.fromString(trimmed.toLowerCase(Locale.ROOT));
        if (key != null && Registry.SOUNDS.get(key) != null) {
            return key.toString();
        }

        // Fallback for legacy enum names such as "ENTITY_PLAYER_LEVELUP"; an unknown name throws
        // and maps to null instead of failing the load.
        try {
            return Sound.valueOf(trimmed.toUpperCase(Locale.ROOT)).getKey().toString();
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Resolves a particle reference.
     *
     * @param input the particle as written in the file
     * @return the particle, or null for unknown particles and particles that
     *         require extra data
     */
    public static Particle resolveParticle(String input) {
        if (input == null) return null;
        try {
            Particle particle = Particle.valueOf(input.trim().toUpperCase(Locale.ROOT));
            // Particles needing a data object (dust colour, block state) cannot be spawned from a
            // plain name, so only those with a Void data type are accepted.
            return particle.getDataType() == Void.class ? particle : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Normalizes and validates the definition in place, clamping numeric values
     * into their ranges and dropping entries that can never run.
     *
     * @return human-readable descriptions of corrected problems
     */
    public List<String> sanitize() {
        List<String> warnings = new ArrayList<>();

        // Defaults replace nulls first so every later step can dereference these fields without
        // checks.
        if (permission == null) permission = "";
        if (spawn == null) spawn = new SpawnSettings();
        if (item == null) item = new ItemSettings();
        if (text == null) text = new TextSettings();
        if (tracks == null) tracks = new ArrayList<>();
        if (events == null) events = new ArrayList<>();

        spawn.normalize();
        item.normalize();
        text.normalize();
        // Trimming runs after the null default, so an absent permission ends up as the empty
        // string.
        permission = permission.trim();

        if (duration < 1 || duration > MAX_DURATION) {
            warnings.add("Duration clamped to 1-" + MAX_DURATION + " ticks.");
            // Example: a duration of 0 becomes 1 and 5000 becomes 1200.
            duration = Math.clamp(duration, 1, MAX_DURATION);
        }

        // Tracks and events are checked after the duration clamp because event windows are capped
        // against the final duration.
        sanitizeTracks(warnings);
        sanitizeEvents(warnings);

        return warnings;
    }

    private void sanitizeTracks(List<String> warnings) {
        if (tracks.size() > MAX_TRACKS) {
            warnings.add("Only the first " + MAX_TRACKS + " tracks were kept.");
            // The sublist is copied because a subList view would keep the oversized list alive and
            // break on structural changes.
            tracks = new ArrayList<>(tracks.subList(0, MAX_TRACKS));
        }
        tracks.removeIf(track -> {
            if (track == null || track.getTarget() == null || track.getProperty() == null
                    || track.getKeyframes() == null) {
                warnings.add("Removed a malformed track.");
                return true;
            }
            if (!track.getTarget().supports(track.getProperty())) {
                warnings.add("Removed track " + track.getTarget() + "/" + track.getProperty()
                        + ": unsupported combination.");
                return true;
            }
            // Negative-tick keyframes are dropped before sorting so evaluate can assume sorted,
            // non-negative ticks.
            track.getKeyframes().removeIf(keyframe -> keyframe == null || keyframe.getTick() < 0);
            track.sortKeyframes();
            // A track left without keyframes is removed silently, without a warning.
            return track.getKeyframes().isEmpty();
        });
    }

    private void sanitizeEvents(List<String> warnings) {
        if (events.size() > MAX_EVENTS) {
            warnings.add("Only the first " + MAX_EVENTS + " events were kept.");
            // Extra events are cut before validation, so dropped events are not checked or
            // reported individually.
            events = new ArrayList<>(events.subList(0, MAX_EVENTS));
        }
        events.removeIf(event -> {
            if (event == null || event.getType() == null || event.getTick() < 0) {
                warnings.add("Removed a malformed event.");
                return true;
            }
            // Normalizing first means until is compared against clamped values and the source is
            // never null afterwards.
            event.normalize();
            // Example: with duration 93, an until of 200 becomes 93; zero or negative until is
            // left as "no limit".
            if (event.getUntil() > duration) event.setUntil(duration);

            switch (event.getType()) {
                case PARTICLE -> {
                    Particle particle = resolveParticle(event.getParticle());
                    if (particle == null) {
                        warnings.add("Removed particle event at tick " + event.getTick()
                                + ": unknown or unsupported particle '" + event.getParticle() + "'.");
                        return true;
                    }
                    // The resolved particle is cached so playback need not parse the name again
                    // each tick.
                    event.setResolvedParticle(particle);
                    return false;
                }
                case SOUND -> {
                    String key = resolveSoundKey(event.getSound());
                    if (key == null) {
                        warnings.add("Removed sound event at tick " + event.getTick()
                                + ": unknown sound '" + event.getSound() + "'.");
                        return true;
                    }
                    // The stored sound is rewritten to its registry key, so a legacy enum name is
                    // saved back in key form.
                    event.setSound(key);
                    return false;
                }
                case COMMAND -> {
                    if (event.getCommand() == null || event.getCommand().isBlank()) {
                        warnings.add("Removed command event at tick " + event.getTick()
                                + ": empty command.");
                        return true;
                    }
                    return false;
                }
                case MESSAGE -> {
                    if (event.getMessage() == null || event.getMessage().isBlank()) {
                        warnings.add("Removed message event at tick " + event.getTick()
                                + ": empty message.");
                        return true;
                    }
                    // The check is case-insensitive, so "<CLICK" is rejected too.
                    if (event.getMessage().toLowerCase().contains("<click")) {
                        warnings.add("Removed message event at tick " + event.getTick()
                                + ": click actions are not allowed in messages.");
                        return true;
                    }
                    return false;
                }
                default -> {
                    // TEXT events are removed without a warning when the line is negative or the
                    // text is null.
                    return event.getLine() < 0 || event.getText() == null;
                }
            }
        });
    }
}
