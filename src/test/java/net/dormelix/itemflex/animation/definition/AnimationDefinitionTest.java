/*
 * Checks the animation definition model read from JSON with Gson: sanitize reports and strips what
 * cannot run and clamps values into range, a track interpolates between sorted keyframes and holds
 * its end values, and an event fires on its tick and then at its interval until its window ends.
 */
package net.dormelix.itemflex.animation.definition;

import com.google.gson.Gson;

import java.util.List;

import org.bukkit.Particle;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AnimationDefinitionTest {

    private static final Gson GSON = new Gson();

    @Test
    void sanitizeCorrectsWhatCannotRun() {
        AnimationDefinition definition = GSON.fromJson("""
                {"duration": 5000,
                 "tracks": [{"target": "ROOT", "property": "SCALE", "keyframes": [{"tick": 0, "value": 1}]},
                            {"target": "TEXT", "property": "OPACITY", "keyframes": [{"tick": 9, "value": 1}, {"tick": -1, "value": 0}]}],
                 "events": [{"type": "PARTICLE", "tick": 0, "particle": "NOPE"},
                            {"type": "PARTICLE", "tick": 1, "particle": "ENTITY_EFFECT"},
                            {"type": "PARTICLE", "tick": 2, "particle": "flame", "every": 5, "until": 9000},
                            {"type": "SOUND", "tick": 3, "sound": "minecraft:no.such.sound"},
                            {"type": "SOUND", "tick": 4, "sound": "ENTITY_PLAYER_LEVELUP"},
                            {"type": "COMMAND", "tick": 5, "command": " "},
                            {"type": "MESSAGE", "tick": 6, "message": "<CLICK:run_command:/op me>hi"},
                            {"type": "MESSAGE", "tick": 7, "message": "hello"}]}""", AnimationDefinition.class);

        // The report is compared as an ordered list, so sanitize must give the duration, then
        // tracks, then events in input order, with exactly this wording.
        assertEquals(List.of("Duration clamped to 1-1200 ticks.",
                "Removed track ROOT/SCALE: unsupported combination.",
                "Removed particle event at tick 0: unknown or unsupported particle 'NOPE'.",
                "Removed particle event at tick 1: unknown or unsupported particle 'ENTITY_EFFECT'.",
                "Removed sound event at tick 3: unknown sound 'minecraft:no.such.sound'.",
                "Removed command event at tick 5: empty command.",
                "Removed message event at tick 6: click actions are not allowed in messages."), definition.sanitize());

        // 5000 is over the 1200-tick ceiling named in the report, so it becomes 1200.
        assertEquals(1200, definition.getDuration());
        // The TEXT/OPACITY track stays, but its keyframe at tick -1 is dropped without a report
        // line, leaving tick 9.
        assertEquals(List.of(9), definition.getTracks().getFirst().getKeyframes().stream().map(Keyframe::getTick).toList());
        List<TimelineEvent> events = definition.getEvents();
        // Events at ticks 0, 1, 3, 5 and 6 are reported removed, leaving 2, 4 and 7 in input
        // order.
        assertEquals(List.of(2, 4, 7), events.stream().map(TimelineEvent::getTick).toList());
        assertEquals(Particle.FLAME, events.get(0).getResolvedParticle());
        // until 9000 is clamped to the 1200-tick duration.
        assertEquals(1200, events.get(0).getUntil());
        // The enum-style sound name is stored as its namespaced registry key.
        assertEquals("minecraft:entity.player.levelup", events.get(1).getSound());
    }

    @Test
    void trackHoldsItsEndsAndInterpolatesBetweenKeyframes() {
        Track track = GSON.fromJson("{\"keyframes\": [{\"tick\": 20, \"value\": 10}, {\"tick\": 10, \"value\": 0}]}", Track.class);
        // The keyframes arrive as tick 20 then tick 10, so they are sorted before any evaluate.
        track.sortKeyframes();
        // Tick 5 is before the first keyframe, so that keyframe's value of 0 holds.
        assertEquals(0.0, track.evaluate(5));
        // Tick 15 is halfway from tick 10 to tick 20, so 0 + (10 - 0) * 0.5 = 5.
        assertEquals(5.0, track.evaluate(15));
        assertEquals(10.0, track.evaluate(25));
        // A SCALE track with no keyframes evaluates to 1.0.
        assertEquals(1.0, GSON.fromJson("{\"property\": \"SCALE\"}", Track.class).evaluate(3));
    }

    @Test
    void eventFiresOnItsTickAndThenEveryIntervalUntilTheWindowEnds() {
        TimelineEvent once = GSON.fromJson("{\"tick\": 10, \"until\": 30}", TimelineEvent.class);
        // Without every, the event fires only on its own tick, even inside its until window.
        assertTrue(once.shouldFire(10));
        assertFalse(once.shouldFire(15));

        TimelineEvent repeating = GSON.fromJson("{\"tick\": 10, \"every\": 5, \"until\": 30}", TimelineEvent.class);
        assertFalse(repeating.shouldFire(5));
        // It fires at 10, 15, 20, 25 and 30: tick 17 is off the 5-tick step, and 35 is past until,
        // which is inclusive.
        assertTrue(repeating.shouldFire(15));
        assertFalse(repeating.shouldFire(17));
        assertTrue(repeating.shouldFire(30));
        assertFalse(repeating.shouldFire(35));

        TimelineEvent endless = GSON.fromJson("{\"tick\": 0, \"every\": 5}", TimelineEvent.class);
        // With no until the repeats never end: 1000 = 0 + 5 * 200.
        assertTrue(endless.shouldFire(1000));
    }
}
