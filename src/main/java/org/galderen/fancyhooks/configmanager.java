/*
 * Keeps the mod's settings as one static JsonObject backed by a JSON file under config/, resolved
 * against the working directory. getConfig loads on first use and reloadConfig reloads on demand.
 * Both go through loadConfig, which writes the defaults when the file is missing and then parses
 * the file. It then adds any keys the defaults have but the file lacks, rewriting the file only
 * when something was added. The create helpers build the default tree, whose event keys and
 * weather prefixes match the strings FancyHooks passes as event names and weather types.
 */
package org.galderen.fancyhooks;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class configmanager {
  private static final String CONFIG_FILE = "config/fancyhooks_config.json";
  /**
   * Shared by every caller; it is null until the first load and then replaced whole by each
   * successful parse.
   */
  private static JsonObject config;
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

  public static void loadConfig() {
    Path configPath = Paths.get(CONFIG_FILE);
    if (!Files.exists(configPath)) {
      generateDefaultConfig();
    }
    // Saved files begin with a block comment header, which JsonParser.parseReader accepts because
    // it parses in lenient mode. If generateDefaultConfig could not write a file, this open throws
    // FileNotFoundException, the catch below handles it, and the defaults are used.
    try (FileReader reader = new FileReader(CONFIG_FILE)) {
      config = JsonParser.parseReader(reader).getAsJsonObject();
    } catch (IOException e) {
      e.printStackTrace();
    }
    // A file that cannot be read leaves the last config in place, or the defaults on first load.
    if (config == null) config = getDefaultConfigJson();

    JsonObject defaultConfig = getDefaultConfigJson();
    // Example: a file without "debug" gets "debug": false added, the merge reports a change, and
    // the file is rewritten with the header and the merged tree. A file that already has every
    // default key is not rewritten here.
    if (mergeMissingOptions(config, defaultConfig)) {
      try (FileWriter writer = new FileWriter(CONFIG_FILE)) {
        writer.write(getConfigHeader());
        GSON.toJson(config, writer);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  public static void reloadConfig() {
    loadConfig();
  }

  public static JsonObject getConfig() {
    if (config == null) loadConfig();
    return config;
  }

  /**
   * Written ahead of the JSON on each save, so a saved file is not plain JSON and needs the
   * lenient parse in loadConfig.
   */
  private static String getConfigHeader() {
    return """
      /*
      ====================================================
      |                FancyHooks Config                 |
      |   Made By Jo Doe  |  https://hooks.example/dev    |
      |   All Rights Reserved                            |
      ====================================================
      |  This config auto-updates with new options.       |
      |  Your custom values will never be overwritten!    |
      |  Set 'debug' to true for extra webhook logging.   |
      ====================================================
      */
      """;
  }

  /**
   * Builds a new tree on each call, so the subtrees that mergeMissingOptions moves into the live
   * config are not shared with later default trees. The top level holds debug,
   * milestone_player_count_value, the "webhooks" group and "weather_webhook".
   */
  private static JsonObject getDefaultConfigJson() {
    JsonObject root = new JsonObject();
    root.addProperty("debug", false);
    root.addProperty("milestone_player_count_value", 10);

    JsonObject webhooks = new JsonObject();

    // time_of_day and maintenance each have one url for the group, plus an "events" object of
    // embeds without urls. The events are keyed by the time-of-day names and maintenance event
    // names that FancyHooks sends.
    JsonObject timeOfDay = new JsonObject();
    timeOfDay.addProperty("url", "https://discord.com/api/webhooks/your-main-url");
    JsonObject events = new JsonObject();
    // Colours are stored as plain ints, so 0xFFFF00 appears in the file as 16776960.
    events.add("morning", createEmbed("Good Morning!", "The sun rises over the wasteland.", "https://example.com/morning.png", 0xFFFF00, "yyyy-MM-dd HH:mm:ss"));
    events.add("noon", createEmbed("High Noon!", "It's the hottest part of the day.", "https://example.com/noon.png", 0xFFAA00, "yyyy-MM-dd HH:mm:ss"));
    events.add("evening", createEmbed("Evening Falls", "The sky turns orange as night approaches.", "https://example.com/evening.png", 0xFF4500, "yyyy-MM-dd HH:mm:ss"));
    events.add("night", createEmbed("Nighttime", "Darkness covers the land.", "https://example.com/night.png", 0x0000FF, "yyyy-MM-dd HH:mm:ss"));
    timeOfDay.add("events", events);
    webhooks.add("time_of_day", timeOfDay);

    webhooks.add("player_join", createPlayerEventWebhook(
      "https://discord.com/api/webhooks/your-join-url",
      "Player Joined!", "{player} has joined the server! Welcome!", 0x00ff00, true,
      "https://example.com/join.png", "yyyy-MM-dd HH:mm:ss"
    ));

    webhooks.add("player_leave", createPlayerEventWebhook(
      "https://discord.com/api/webhooks/your-leave-url",
      "Player Left!", "{player} has left the server.", 0xff0000, true,
      "https://example.com/leave.png", "yyyy-MM-dd HH:mm:ss"
    ));

    webhooks.add("server_start", createSimpleWebhook(
      "https://discord.com/api/webhooks/your-start-url",
      "Server Starting Up", "The server is starting up!", 0x00ff00,
      "https://example.com/start.png", "yyyy-MM-dd HH:mm:ss"
    ));

    webhooks.add("server_stop", createSimpleWebhook(
      "https://discord.com/api/webhooks/your-stop-url",
      "Server Shutting Down", "The server is shutting down.", 0xff0000,
      "https://example.com/stop.png", "yyyy-MM-dd HH:mm:ss"
    ));

    webhooks.add("server_performance", createPerformanceWebhook(
      "https://discord.com/api/webhooks/your-performance-url",
      "Server Performance", "Performance stats for your server.", 0xffa500,
      "https://example.com/perf.png", "yyyy-MM-dd HH:mm:ss"
    ));

    JsonObject maintenance = new JsonObject();
    maintenance.addProperty("url", "https://discord.com/api/webhooks/your-maint-url");
    JsonObject maintEvents = new JsonObject();
    maintEvents.add("maintenance_start", createEmbed("Maintenance Mode Enabled", "The server is now in maintenance mode.", "https://example.com/maint.png", 0xffff00, "yyyy-MM-dd HH:mm:ss"));
    maintEvents.add("maintenance_end", createEmbed("Maintenance Mode Disabled", "The server is back online!", "https://example.com/maint_end.png", 0x00ff00, "yyyy-MM-dd HH:mm:ss"));
    maintenance.add("events", maintEvents);
    webhooks.add("maintenance", maintenance);

    webhooks.add("milestone_player_count", createSimpleWebhook(
      "https://discord.com/api/webhooks/your-milestone-url",
      "Milestone Reached!", "The server just hit {count} players online! Welcome, everyone!", 0xffff00,
      "https://example.com/milestone.png", "yyyy-MM-dd HH:mm:ss"
    ));

    root.add("webhooks", webhooks);

    // Weather settings sit at the root rather than under "webhooks". They are flat keys prefixed
    // with "clear", "rain" and "thunder", the three weather types that onServerTick reports.
    JsonObject weatherWebhook = new JsonObject();
    weatherWebhook.addProperty("url", "https://discord.com/api/webhooks/your-weather-url");
    weatherWebhook.addProperty("clear_title", "Clear Skies!");
    weatherWebhook.addProperty("clear_desc", "The sun is shining and the sky is blue.");
    weatherWebhook.addProperty("clear_color", 0xffff00);
    weatherWebhook.addProperty("clear_image", "https://example.com/clear.png");
    weatherWebhook.addProperty("rain_title", "Rain Begins");
    weatherWebhook.addProperty("rain_desc", "Raindrops start to fall across the world.");
    weatherWebhook.addProperty("rain_color", 0x1EC4DA);
    weatherWebhook.addProperty("rain_image", "https://example.com/rain.png");
    weatherWebhook.addProperty("thunder_title", "Thunderstorm!");
    weatherWebhook.addProperty("thunder_desc", "Lightning flashes and thunder roars!");
    weatherWebhook.addProperty("thunder_color", 0x800080);
    weatherWebhook.addProperty("thunder_image", "https://example.com/thunder.png");
    root.add("weather_webhook", weatherWebhook);

    return root;
  }

  /**
   * Creates the config directory if needed, then writes the header and the defaults. An
   * IOException is only printed, so loadConfig goes on either way.
   */
  private static void generateDefaultConfig() {
    try {
      Path configDir = Paths.get("config");
      if (!Files.exists(configDir)) Files.createDirectories(configDir);

      try (FileWriter writer = new FileWriter(CONFIG_FILE)) {
        writer.write(getConfigHeader());
        GSON.toJson(getDefaultConfigJson(), writer);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Adds each key of defaultConfig that config lacks, and returns whether anything was added.
   * Existing values are never replaced, even when their type differs from the default. It descends
   * only into keys whose values are objects in both trees, so arrays and primitives are left as
   * they are. The |= keeps a change found in a nested object from being lost on the way up.
   */
  private static boolean mergeMissingOptions(JsonObject config, JsonObject defaultConfig) {
    boolean changed = false;
    for (String key : defaultConfig.keySet()) {
      if (!config.has(key)) {
        config.add(key, defaultConfig.get(key));
        changed = true;
      } else if (config.get(key).isJsonObject() && defaultConfig.get(key).isJsonObject()) {
        changed |= mergeMissingOptions(config.getAsJsonObject(key), defaultConfig.getAsJsonObject(key));
      }
    }
    return changed;
  }

  /**
   * Embed entries carry no url of their own; they sit under a group's "events" object, which holds
   * the url.
   */
  private static JsonObject createEmbed(String title, String description, String image, int color, String datetimeFormat) {
    JsonObject obj = new JsonObject();
    obj.addProperty("title", title);
    obj.addProperty("description", description);
    obj.addProperty("image", image);
    obj.addProperty("color", color);
    obj.addProperty("datetime_format", datetimeFormat);
    return obj;
  }

  /**
   * Has the same keys as createSimpleWebhook plus show_player_list; the defaults passed in use a
   * {player} placeholder in their descriptions.
   */
  private static JsonObject createPlayerEventWebhook(String url, String title, String description, int color, boolean showPlayerList, String image, String datetimeFormat) {
    JsonObject obj = new JsonObject();
    obj.addProperty("url", url);
    obj.addProperty("title", title);
    obj.addProperty("description", description);
    obj.addProperty("color", color);
    obj.addProperty("show_player_list", showPlayerList);
    obj.addProperty("image", image);
    obj.addProperty("datetime_format", datetimeFormat);
    return obj;
  }

  private static JsonObject createSimpleWebhook(String url, String title, String description, int color, String image, String datetimeFormat) {
    JsonObject obj = new JsonObject();
    obj.addProperty("url", url);
    obj.addProperty("title", title);
    obj.addProperty("description", description);
    obj.addProperty("color", color);
    obj.addProperty("image", image);
    obj.addProperty("datetime_format", datetimeFormat);
    return obj;
  }

  /**
   * Produces exactly the same keys as createSimpleWebhook.
   */
  private static JsonObject createPerformanceWebhook(String url, String title, String description, int color, String image, String datetimeFormat) {
    JsonObject obj = new JsonObject();
    obj.addProperty("url", url);
    obj.addProperty("title", title);
    obj.addProperty("description", description);
    obj.addProperty("color", color);
    obj.addProperty("image", image);
    obj.addProperty("datetime_format", datetimeFormat);
    return obj;
  }
}
