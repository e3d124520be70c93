/*
 * Turns the old animation keys in the `Settings` section of `config.yml` into a JSON object with
 * the same layout as an animation file. `AnimationManager` writes the result to
 * `animations/default.json` only when that file is missing and both legacy keys are present, and
 * then parses it like any other animation on load. The item's grow, hold and shrink phases become
 * keyframes on a scale track relative to the full item scale, the spin becomes a rotation track,
 * and the particle and sound settings become timed events.
 */
package net.dormelix.itemflex.animation;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import lombok.NonNull;

import net.dormelix.itemflex.animation.definition.AnimationDefinition;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Converts the legacy animation settings, stored in the `Settings` section of `config.yml`, into an animation
 * definition document.
 */
public class LegacyAnimationConverter {

	/**
	 * @param settings the `Settings` configuration section.
	 * @return whether the configuration contains the legacy animation settings.
	 */
	public static boolean hasLegacySettings(@NonNull ConfigurationSection settings) {
		// Both keys must be present, so a configuration with only one of them is treated as having
		// no legacy settings.
		return settings.contains("Animation-Duration") && settings.contains("Rotate-Speed");
	}

	/**
	 * @param settings the `Settings` configuration section.
	 * @return the animation definition equivalent to the legacy settings.
	 */
	public static JsonObject convert(@NonNull ConfigurationSection settings) {
		double scale = settings.getDouble("Item-Display-Scale", 0.75d);
		double startingScale = settings.getDouble("Scale-Settings.Starting-Scale", 0.01d);
		// The floor of 0.001 keeps a zero or negative increment from making the tick counts below
		// infinite or negative.
		double scaleIncrement = Math.max(0.001d, settings.getDouble("Scale-Settings.Scale-Increment", 0.06d));
		double rotateSpeed = settings.getDouble("Rotate-Speed", 7.0d);
		int displayTicks = settings.getInt("Animation-Duration", 80);

		// Ticks taken to grow from the starting scale to the full scale, rounded up; with the
		// defaults (0.75 - 0.01) / 0.06 is about 12.3, giving 13.
		int growTicks = (int) Math.ceil(Math.max(0.0d, scale - startingScale) / scaleIncrement);
		// Ticks to shrink from full scale to nothing at the same rate; with the defaults 0.75 /
		// 0.06 = 12.5, giving 13.
		int shrinkTicks = (int) Math.ceil(scale / scaleIncrement);
		// The display time plus the shrink time, capped at `MAX_DURATION`; with the defaults this
		// is 80 + 13 = 93.
		int duration = Math.min(AnimationDefinition.MAX_DURATION, displayTicks + shrinkTicks);

		JsonObject root = new JsonObject();
		root.addProperty("permission", "");
		root.addProperty("priority", 0);
		root.addProperty("duration", duration);

		JsonObject spawn = new JsonObject();
		spawn.addProperty("distance", settings.getDouble("Spawn-Location.Distance", 1.5d));
		spawn.add("offset", offset(settings, "Spawn-Location.Offset"));
		spawn.add("itemOffset", offset(settings, "Spawn-Location.Item-Offset"));
		root.add("spawn", spawn);

		JsonObject item = new JsonObject();
		item.addProperty("displayTransform", settings.getString("Display-Transform", "GUI"));
		item.addProperty("itemScale", scale);
		item.addProperty("blockScale", settings.getDouble("Block-Display-Scale", 0.50d));
		root.add("item", item);

		JsonObject text = new JsonObject();
		JsonArray lines = new JsonArray();
		settings.getStringList("Lines").forEach(lines::add);
		text.add("lines", lines);
		text.addProperty("lineSpacing", settings.getDouble("Line-Spacing", 0.17d));
		text.addProperty("billboard", settings.getString("Billboard-Type", "VERTICAL"));

		JsonObject background = new JsonObject();
		background.addProperty("opacity", settings.getInt("Background-Color.Opacity", 0));
		background.addProperty("red", settings.getInt("Background-Color.Red", 0));
		background.addProperty("green", settings.getInt("Background-Color.Green", 0));
		background.addProperty("blue", settings.getInt("Background-Color.Blue", 0));
		text.add("background", background);

		text.addProperty("blockLight", settings.getInt("Brightness.Block", 15));
		text.addProperty("skyLight", settings.getInt("Brightness.Sky", 15));
		text.addProperty("shadow", settings.getBoolean("Text-Shadow", true));
		root.add("text", text);

		JsonArray tracks = new JsonArray();

		JsonArray scaleFrames = new JsonArray();
		// Scale values are fractions of `itemScale`, so the first frame is startingScale / scale,
		// about 0.0133 with the defaults, and 1 means full size.
		scaleFrames.add(keyframe(0, startingScale / scale, "LINEAR"));
		scaleFrames.add(keyframe(growTicks, 1d, "LINEAR"));
		// Full size is held until `displayTicks`, and the item then shrinks linearly to zero at
		// `duration`.
		scaleFrames.add(keyframe(displayTicks, 1d, "LINEAR"));
		scaleFrames.add(keyframe(duration, 0d, "LINEAR"));
		tracks.add(track("ITEM", "SCALE", scaleFrames));

		JsonArray spinFrames = new JsonArray();
		spinFrames.add(keyframe(0, 0d, "LINEAR"));
		// A single linear segment turns the item by `rotateSpeed` per tick for the whole
		// animation; with the defaults this is 7 * 93 = 651.
		spinFrames.add(keyframe(duration, rotateSpeed * duration, "LINEAR"));
		tracks.add(track("ITEM", "ROTATION_Y", spinFrames));

		root.add("tracks", tracks);

		JsonArray events = new JsonArray();
		events.add(particleEvent(settings, "Spawn-Particle", 0, 0, 0.0d));
		events.add(soundEvent(settings, "Spawn-Sound", 0, 0));
		// Repeat intervals are clamped to at least 1, while the one-off spawn and disappear events
		// pass 0 for `every`.
		events.add(particleEvent(settings, "Ambient-Particle", 0, Math.max(1, settings.getInt("Ambient-Particle.Frequency", 10)), 0.5d));
		events.add(soundEvent(settings, "Ambient-Sound", 0, Math.max(1, settings.getInt("Ambient-Sound.Frequency", 20))));
		// The disappear effects fire at `duration`, the tick where the scale reaches zero.
		events.add(particleEvent(settings, "Disappear-Particle", duration, 0, 0.0d));
		events.add(soundEvent(settings, "Disappear-Sound", duration, 0));
		root.add("events", events);

		return root;
	}

	/**
	 * Builds an x, y, z object from the `.X`, `.Y` and `.Z` keys under `path`, using 0 for any
	 * missing key.
	 */
	private static JsonObject offset(ConfigurationSection settings, String path) {
		JsonObject offset = new JsonObject();
		offset.addProperty("x", settings.getDouble(path + ".X", 0.0d));
		offset.addProperty("y", settings.getDouble(path + ".Y", 0.0d));
		offset.addProperty("z", settings.getDouble(path + ".Z", 0.0d));
		return offset;
	}

	private static JsonObject keyframe(int tick, double value, String easing) {
		JsonObject keyframe = new JsonObject();
		keyframe.addProperty("tick", tick);
		keyframe.addProperty("value", value);
		keyframe.addProperty("easing", easing);
		return keyframe;
	}

	private static JsonObject track(String target, String property, JsonArray keyframes) {
		JsonObject track = new JsonObject();
		track.addProperty("target", target);
		// A line of -1 is written for every track this converter builds, because each one targets
		// the item.
		track.addProperty("line", -1);
		track.addProperty("property", property);
		track.add("keyframes", keyframes);
		return track;
	}

	/**
	 * Reads the particle, count, spread offsets and speed under `path`, defaulting to one `GLOW`
	 * particle, while `height` comes from the caller.
	 */
	private static JsonObject particleEvent(ConfigurationSection settings, String path, int tick, int every, double height) {
		JsonObject event = new JsonObject();
		event.addProperty("type", "PARTICLE");
		event.addProperty("tick", tick);
		event.addProperty("every", every);
		event.addProperty("particle", settings.getString(path + ".Particle", "GLOW"));
		event.addProperty("count", settings.getInt(path + ".Count", 1));
		event.addProperty("offsetX", settings.getDouble(path + ".Offset.X", 0.0d));
		event.addProperty("offsetY", settings.getDouble(path + ".Offset.Y", 0.0d));
		event.addProperty("offsetZ", settings.getDouble(path + ".Offset.Z", 0.0d));
		event.addProperty("speed", settings.getDouble(path + ".Speed", 0.0d));
		event.addProperty("height", height);
		return event;
	}

	private static JsonObject soundEvent(ConfigurationSection settings, String path, int tick, int every) {
		JsonObject event = new JsonObject();
		event.addProperty("type", "SOUND");
		event.addProperty("tick", tick);
		event.addProperty("every", every);
		// A missing sound key gives an empty string.
		event.addProperty("sound", settings.getString(path + ".Sound", ""));
		event.addProperty("volume", settings.getDouble(path + ".Volume", 1.0d));
		event.addProperty("pitch", settings.getDouble(path + ".Pitch", 1.0d));
		return event;
	}

}
