package net.dormelix.itemflex.animation;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import lombok.NonNull;

import net.dormelix.itemflex.ItemFlex;
import net.dormelix.itemflex.animation.definition.AnimationDefinition;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Loads animation definitions from the animations folder and tracks which one should be played for a given player.
 */
public class AnimationManager {

	public static final String DEFAULT_ANIMATION = "default";

	private static final List<String> BUNDLED_EXTRAS = List.of("inferno", "arcane");

	private static final String BUNDLED_MARKER = ".bundled-extras";

	private static final Set<String> RESERVED_NAMES = Set.of("reload", "editor");

	private static final Pattern NAME_PATTERN = Pattern.compile("[a-z0-9_-]{1,32}");

	private final ItemFlex plugin;

	private final File folder;

	private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

	private final Map<String, AnimationDefinition> animations = new ConcurrentHashMap<>();

	public AnimationManager(@NonNull ItemFlex plugin) {
		this.plugin = plugin;
		this.folder = new File(plugin.getDataFolder(), "animations");
	}

	/**
	 * @param name the candidate name.
	 * @return whether it can be used as an animation name.
	 */
	public static boolean isValidName(String name) {
		return name != null && NAME_PATTERN.matcher(name).matches() && !RESERVED_NAMES.contains(name);
	}

	/**
	 * Loads every animation definition, creating the default animation from the existing `config.yml` settings if it is
	 * missing.
	 */
	public void load() {
		animations.clear();

		// Check exists() first, because mkdirs() returns false when the folder is already there.
		if (!folder.exists() && !folder.mkdirs()) {
			plugin.getLogger().severe("Unable to create the animations folder.");
			return;
		}

		// The default is created before the listing so a new install always loads it. The extras
		// are also installed first so they show up in this same load.
		createDefaultIfMissing();
		installBundledExtras();

		File[] files = folder.listFiles((directory, name) -> name.endsWith(".json"));
		if (files == null) {
			return;
		}

		for (File file : files) {
			// The name is lowercased so lookups in getAnimation, which also lowercase, match files
			// with any letter case. Two files that differ only in case map to the same key, and
			// the one read last wins.
			String name = file.getName().substring(0, file.getName().length() - ".json".length()).toLowerCase(Locale.ROOT);

			if (!isValidName(name)) {
				plugin.getLogger().warning("Skipping animation file with invalid name: " + file.getName());
				continue;
			}

			try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
				AnimationDefinition definition = gson.fromJson(reader, AnimationDefinition.class);

				// Gson returns null for an empty document rather than throwing, so that case needs
				// its own check.
				if (definition == null) {
					plugin.getLogger().warning("Animation file is empty: " + file.getName());
					continue;
				}

				// The name always comes from the file name and overwrites any name stored inside
				// the JSON.
				definition.setName(name);
				definition.sanitize().forEach(warning -> plugin.getLogger().warning("[" + name + "] " + warning));

				animations.put(name, definition);
			} catch (IOException | JsonParseException exception) {
				plugin.getLogger().warning("Failed to load animation '" + file.getName() + "': " + exception.getMessage());
			}
		}

		plugin.getLogger().info("Loaded " + animations.size() + " animation(s).");
	}

	private void createDefaultIfMissing() {
		File file = new File(folder, DEFAULT_ANIMATION + ".json");
		if (file.exists()) {
			return;
		}

		ConfigurationSection settings = plugin.getConfig().getConfigurationSection("Settings");
		try {
			if (settings != null && LegacyAnimationConverter.hasLegacySettings(settings)) {
				JsonObject converted = LegacyAnimationConverter.convert(settings);
				Files.writeString(file.toPath(), gson.toJson(converted), StandardCharsets.UTF_8);
				plugin.getLogger().info("Converted the animation settings in config.yml to animations/default.json. The old animation keys in config.yml are no longer used and can be removed.");
			} else {
				try (InputStream input = plugin.getResource("animations/default.json")) {
					if (input == null) {
						plugin.getLogger().severe("Bundled default animation is missing.");
						return;
					}

					// REPLACE_EXISTING only matters if the file appears between the exists check
					// and this copy.
					Files.copy(input, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		} catch (IOException exception) {
			plugin.getLogger().severe("Failed to create the default animation: " + exception.getMessage());
		}
	}

	private void installBundledExtras() {
		// The marker makes the extras install only once. After that, deleting an extra's file does
		// not bring it back on the next load.
		File marker = new File(folder, BUNDLED_MARKER);
		if (marker.exists()) {
			return;
		}

		try {
			for (String name : BUNDLED_EXTRAS) {
				File file = new File(folder, name + ".json");

				if (file.exists()) {
					continue;
				}

				try (InputStream input = plugin.getResource("animations/" + name + ".json")) {
					if (input == null) {
						plugin.getLogger().warning("Bundled animation is missing: " + name);
						continue;
					}

					// Without REPLACE_EXISTING, this copy throws if the file already exists. The
					// exists check above handles the normal case.
					Files.copy(input, file.toPath());
				}
			}

			// The marker is written only when the loop finishes without an IOException, so a
			// failed install is tried again on the next load. A resource that is missing from the
			// jar does not stop the marker from being written.
			Files.writeString(marker.toPath(), "", StandardCharsets.UTF_8);
		} catch (IOException exception) {
			plugin.getLogger().warning("Failed to install the bundled animations: " + exception.getMessage());
		}
	}

	/**
	 * @param name the animation name.
	 * @return the animation with the given name, ignoring case.
	 */
	public Optional<AnimationDefinition> getAnimation(String name) {
		if (name == null) {
			return Optional.empty();
		}

		return Optional.ofNullable(animations.get(name.toLowerCase(Locale.ROOT)));
	}

	/**
	 * @return every loaded animation.
	 */
	public List<AnimationDefinition> getAnimations() {
		return animations.values().stream().sorted(Comparator.comparing(AnimationDefinition::getName)).toList();
	}

	/**
	 * @param player     the player.
	 * @param definition the animation.
	 * @return whether the player has the permission required to use the animation.
	 */
	public boolean canUse(@NonNull Player player, @NonNull AnimationDefinition definition) {
		// An empty permission string means anyone can use the animation.
		return definition.getPermission().isEmpty() || player.hasPermission(definition.getPermission());
	}

	/**
	 * Selects the animation for the given player: the highest priority animation the player can use, with ties going to
	 * the default animation and then broken by name, falling back to the default animation.
	 *
	 * @param player the player.
	 * @return the selected animation.
	 */
	public Optional<AnimationDefinition> select(@NonNull Player player) {
		List<AnimationDefinition> candidates = new ArrayList<>();

		for (AnimationDefinition animation : animations.values()) {
			if (canUse(player, animation)) {
				candidates.add(animation);
			}
		}

		// Priority is highest first. On equal priority, false sorts before true, so the default
		// animation comes first, and after that the order is by name.
		candidates.sort(Comparator
			.comparingInt(AnimationDefinition::getPriority).reversed()
			.thenComparing(animation -> !animation.getName().equals(DEFAULT_ANIMATION))
			.thenComparing(AnimationDefinition::getName));

		// Candidates are empty only when no loaded animation is usable. In that case the default
		// is returned even though the player's permission did not allow it. The result is empty
		// only if the default is not loaded.
		return candidates.isEmpty() ? getAnimation(DEFAULT_ANIMATION) : Optional.of(candidates.getFirst());
	}

	/**
	 * Parses an animation JSON document.
	 *
	 * @param json the JSON document.
	 * @return the parsed definition.
	 * @throws JsonParseException when the document is not a valid animation.
	 */
	public AnimationDefinition parse(@NonNull String json) throws JsonParseException {
		AnimationDefinition definition = gson.fromJson(json, AnimationDefinition.class);
		if (definition == null) {
			throw new JsonParseException("Empty animation.");
		}

		return definition;
	}

	/**
	 * @param definition the animation.
	 * @return its JSON document.
	 */
	public String toJson(@NonNull AnimationDefinition definition) {
		return gson.toJson(definition);
	}

	/**
	 * Saves an animation to disk and makes it available immediately. The file is written to a temporary file first and
	 * then moved into place.
	 *
	 * @param name       the animation name.
	 * @param definition the animation.
	 * @throws IOException when the file cannot be written.
	 */
	public void save(@NonNull String name, @NonNull AnimationDefinition definition) throws IOException {
		// The name is not checked against isValidName here. The caller must pass a valid name,
		// because it becomes a file name inside the animations folder. It is also stored as given
		// and not lowercased, so an uppercase name would be missed by getAnimation.
		definition.setName(name);

		if (!folder.exists() && !folder.mkdirs()) {
			throw new IOException("Unable to create the animations folder.");
		}

		File file = new File(folder, name + ".json");
		File temp = new File(folder, name + ".json.tmp");

		// The document is written to a temporary file and then moved into place, so readers never
		// see a half-written animation file.
		Files.writeString(temp.toPath(), gson.toJson(definition), StandardCharsets.UTF_8);
		Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);

		// The in-memory map changes only after the move succeeds, so a failed write leaves the
		// previously loaded definition in place.
		animations.put(name, definition);
	}

	/**
	 * Deletes an animation, unless it is the default animation.
	 *
	 * @param name the animation name.
	 * @return whether the animation was deleted.
	 * @throws IOException when the file cannot be deleted.
	 */
	public boolean delete(@NonNull String name) throws IOException {
		if (name.equals(DEFAULT_ANIMATION)) {
			return false;
		}

		boolean deleted = Files.deleteIfExists(new File(folder, name + ".json").toPath());
		// The entry is removed from the map even when no file existed, so the return value
		// reflects only the file.
		animations.remove(name);
		return deleted;
	}

}
