package net.dormelix.itemflex.animation.definition;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lombok.Getter;

/**
 * A keyframe track animating one property of one visual line (or the root).
 * Between keyframes values are interpolated with the easing of the earlier
 * keyframe. Outside the keyframe span the value holds its nearest endpoint.
 */
@Getter
public class Track {

    /** Which visual this track animates. */
    private TrackTarget target = TrackTarget.ITEM;

    /** Line index this track applies to; negative means every line. */
    private int line = -1;

    /**
     * Checked against the target by TrackTarget.supports; bad pairs are removed on sanitize.
     */
    private TrackProperty property = TrackProperty.SCALE;

    /** Keyframes, kept sorted by tick. */
    private List<Keyframe> keyframes = new ArrayList<>();

    /**
     * Sorts keyframes by tick.
     */
    public void sortKeyframes() {
        keyframes.sort(Comparator.comparingInt(Keyframe::getTick));
    }

    /**
     * Whether this track is applicable to the given visual line.
     *
     * <p>A track with a negative line applies to every line; otherwise only
     * to the matching line.</p>
     *
     * @param lineIndex the 0-based logical line the renderer is looking for
     * @return true iff the track applies to that line
     */
    public boolean appliesToLine(int lineIndex) {
        return line < 0 || line == lineIndex;
    }

    /**
     * Evaluates the track's value at the given (possibly fractional) tick.
     *
     * @param tick the current tick, including any sub-tick progress
     * @return the interpolated value, or the property identity when the track
     *         has no keyframes
     */
    public double evaluate(double tick) {
        // Property identity means an empty track has no visual effect: 1 for scale, 0 for offsets.
        if (keyframes.isEmpty()) return property.getIdentity();

        Keyframe first = keyframes.getFirst();
        if (tick <= first.getTick()) return first.getValue();

        for (int i = 0; i < keyframes.size() - 1; i++) {
            Keyframe previous = keyframes.get(i);
            Keyframe next = keyframes.get(i + 1);
            if (tick >= next.getTick()) continue;
            // The division cannot be by zero: ticks equal to the next one are skipped, so next is
            // always strictly later. Example: keyframes at 10 and 20 at tick 15 give progress 0.5.
            double progress = (tick - previous.getTick()) / (next.getTick() - previous.getTick());
            // A null easing is treated as linear, not as an error.
            Easing easing = previous.getEasing() == null ? Easing.LINEAR : previous.getEasing();
            return previous.getValue() + (next.getValue() - previous.getValue()) * easing.apply(progress);
        }

        // Reached when the tick is past the last keyframe, which then holds its value.
        return keyframes.getLast().getValue();
    }

}
