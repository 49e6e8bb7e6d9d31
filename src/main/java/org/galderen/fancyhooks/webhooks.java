/*
 * Builds embed messages about a Minecraft server's weather, time of day, players, maintenance,
 * milestones and performance, and posts each one to a Discord webhook URL read from the shared
 * configuration. Each public send method reads its own section from configmanager.getConfig(),
 * fills a Gson JsonObject with title, description, color, optional image and footer, then passes
 * it to sendWebhook. sendWebhook wraps the embed in an embeds array and POSTs it as JSON on the
 * calling thread. The performance report also gathers tick, CPU, memory, player and mob figures
 * through private helpers. The only mutable state is lastMilestoneAnnounced, which
 * checkAndSendMilestone reads and writes across calls.
 */
package org.galderen.fancyhooks;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/**
 * Every member is static, so callers use the class directly and the milestone field is shared by
 * all of them.
 */
public class webhooks {
    /**
     * Unlike the other senders, this one reads a top-level weather_webhook section and logs to
     * stderr when the section or its url is missing. Each known weather type may override title,
     * description, color and image, and falls back to built-in text when a key is absent. Colors
     * are read as JSON ints, because JSON has no hex literal, so the gold default 0xFFD700 would
     * be written as 16766720 in the config.
     */
    public static void sendWeatherChange(MinecraftServer server, String weatherType) {
        JsonObject config = configmanager.getConfig();
        if (!config.has("weather_webhook")) {
            System.err.println("[FancyHooks] Weather webhook config missing!");
            return;
        }
        JsonObject weatherConfig = config.getAsJsonObject("weather_webhook");
        String url = weatherConfig.has("url") ? weatherConfig.get("url").getAsString() : null;
        if (url == null || url.isEmpty()) {
            System.err.println("[FancyHooks] Weather webhook URL missing!");
            return;
        }
        String emoji, title, desc, image;
        int color;
        // Any weatherType other than clear, rain or thunder gets fixed grey text, and no config
        // keys are read for it.
        switch (weatherType) {
            case "clear":
                emoji = "☀️";
                title = weatherConfig.has("clear_title") ? weatherConfig.get("clear_title").getAsString() : "Clear Skies!";
                desc = weatherConfig.has("clear_desc") ? weatherConfig.get("clear_desc").getAsString() : "The sun is shining and the sky is blue.";
                color = weatherConfig.has("clear_color") ? weatherConfig.get("clear_color").getAsInt() : 0xFFD700;
                image = weatherConfig.has("clear_image") ? weatherConfig.get("clear_image").getAsString() : "";
                break;
            case "rain":
                emoji = "🌧️";
                title = weatherConfig.has("rain_title") ? weatherConfig.get("rain_title").getAsString() : "Rain Begins";
                desc = weatherConfig.has("rain_desc") ? weatherConfig.get("rain_desc").getAsString() : "Raindrops start to fall across the world.";
                color = weatherConfig.has("rain_color") ? weatherConfig.get("rain_color").getAsInt() : 0x1E90FF;
                image = weatherConfig.has("rain_image") ? weatherConfig.get("rain_image").getAsString() : "";
                break;
            case "thunder":
                emoji = "⛈️";
                title = weatherConfig.has("thunder_title") ? weatherConfig.get("thunder_title").getAsString() : "Thunderstorm!";
                desc = weatherConfig.has("thunder_desc") ? weatherConfig.get("thunder_desc").getAsString() : "Lightning flashes and thunder roars!";
                color = weatherConfig.has("thunder_color") ? weatherConfig.get("thunder_color").getAsInt() : 0x800080;
                image = weatherConfig.has("thunder_image") ? weatherConfig.get("thunder_image").getAsString() : "";
                break;
            default:
                emoji = "❓";
                title = "Weather Changed";
                desc = "The weather has changed.";
                color = 0xAAAAAA;
                image = "";
        }
        JsonObject embed = new JsonObject();
        embed.addProperty("title", emoji + " " + title);
        embed.addProperty("description", desc);
        embed.addProperty("color", color);
        // Image defaults to the empty string, so no image object is added unless the config gives
        // a non-empty URL.
        if (image != null && !image.isEmpty()) {
            JsonObject imageObj = new JsonObject();
            imageObj.addProperty("url", image);
            embed.add("image", imageObj);
        }
        JsonObject footer = new JsonObject();
        String[] funFooters = {
            "Stay safe out there!",
            "Don't forget your umbrella!",
            "Perfect weather for an adventure.",
            "Thunderstruck!",
            "Clear skies ahead."
        };
        // Math.random() is in [0, 1), so multiplying by the five entries and truncating gives an
        // index from 0 to 4, and the footer is never out of range.
        footer.addProperty("text", funFooters[(int)(Math.random() * funFooters.length)]);
        embed.add("footer", footer);
        sendWebhook(url, embed);
    }
    /**
     * Holds the player count most recently announced by checkAndSendMilestone, or -1 after the
     * count has dropped below the threshold so the next crossing is announced.
     */
    private static int lastMilestoneAnnounced = -1;
    /**
     * Looks up webhooks.<eventKey> and returns silently if that event is not configured. The
     * footer carries the current time in the event's datetime_format, and an empty title or
     * description is left out of the embed rather than sent blank.
     */
    public static void sendServerEvent(String eventKey, MinecraftServer server) {
        JsonObject config = configmanager.getConfig();
        JsonObject eventConfig = config.getAsJsonObject("webhooks").getAsJsonObject(eventKey);
        if (eventConfig == null) return;
        String url = eventConfig.get("url").getAsString();
        String title = eventConfig.get("title").getAsString();
        String description = eventConfig.get("description").getAsString();
        int color = eventConfig.get("color").getAsInt();
        // SimpleDateFormat patterns are used here, so the default prints something like 2000-01-01
        // 13:05:09 with a 24-hour clock.
        String datetimeFormat = eventConfig.has("datetime_format") ? eventConfig.get("datetime_format").getAsString() : "yyyy-MM-dd HH:mm:ss";
        String datetime = getCurrentDatetime(datetimeFormat);
        JsonObject embed = new JsonObject();
        if (title != null && !title.isEmpty()) embed.addProperty("title", title);
        if (description != null && !description.isEmpty()) embed.addProperty("description", description);
        embed.addProperty("color", color);
        if (eventConfig.has("image")) {
            String imageUrl = eventConfig.get("image").getAsString();
            if (imageUrl != null && !imageUrl.isEmpty()) {
                JsonObject imageObj = new JsonObject();
                imageObj.addProperty("url", imageUrl);
                embed.add("image", imageObj);
            }
        }
        JsonObject footer = new JsonObject();
        footer.addProperty("text", datetime);
        embed.add("footer", footer);
        // The footer alone is not enough to send; at least a title or a description must survive
        // the emptiness checks above.
        if (!embed.has("title") && !embed.has("description")) {
            System.err.println("Embed is empty, skipping send.");
            return;
        }
        sendWebhook(url, embed);
    }
    /**
     * The url is shared by every time-of-day event, while title, image, color and datetime_format
     * come from time_of_day.events.<todKey>. The description text is built here from live server
     * values rather than taken from the config.
     */
    public static void sendTimeOfDay(String todKey, MinecraftServer server) {
        JsonObject config = configmanager.getConfig();
        JsonObject tod = config.getAsJsonObject("webhooks").getAsJsonObject("time_of_day");
        String url = tod.get("url").getAsString();
        JsonObject event = tod.getAsJsonObject("events").getAsJsonObject(todKey);
        if (event == null) return;
        String title = event.get("title").getAsString();
        String description = event.get("description").getAsString();
        String image = event.get("image").getAsString();
        int color = event.get("color").getAsInt();
        String datetime = getCurrentDatetime(event.get("datetime_format").getAsString());
        String emoji;
        switch (todKey) {
            case "morning": emoji = "☀️"; break;
            case "noon": emoji = "🌞"; break;
            case "evening": emoji = "🌇"; break;
            case "night": emoji = "🌙"; break;
            default: emoji = "🕒";
        }
        // The value from m_46468_() is treated as a tick counter with 24000 per day. Tick 0 of a
        // day is shown as 06:00 and each 1000 ticks is one hour. For 30500, day = 1, timeOfDay =
        // 6500, hour = (6 + 6) % 24 = 12 and minute = 500 * 60 / 1000 = 30, giving "Day 1, 12:30".
        long dayTime = server.m_129783_().m_46468_();
        long day = dayTime / 24000L;
        long timeOfDay = dayTime % 24000L;
        int hour = (int)((timeOfDay / 1000L + 6L) % 24L);
        int minute = (int)((timeOfDay % 1000L) * 60 / 1000L);
        String mcTime = String.format("Day %d, %02d:%02d", day, hour, minute);
        // Real time and the footer date use fixed patterns in the server's default time zone, not
        // the event's datetime_format.
        String realTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        int playerCount = server.m_7416_();
        int maxPlayers = server.m_7418_();
        // Only the first letter of the key is upper-cased, so "noon" is shown as **Noon** in the
        // Markdown bold markers.
        String dynamicDesc = emoji + " It’s now **" + todKey.substring(0,1).toUpperCase() + todKey.substring(1) + "** in the world!\n";
        dynamicDesc += "Minecraft Time: `" + mcTime + "`\n";
        dynamicDesc += "Players Online: `" + playerCount + "/" + maxPlayers + "`\n";
        dynamicDesc += "Real Time: `" + realTime + "`";
        JsonObject embed = new JsonObject();
        if (title != null && !title.isEmpty()) embed.addProperty("title", title);
        embed.addProperty("description", dynamicDesc);
        embed.addProperty("color", color);
        if (image != null && !image.isEmpty()) {
            JsonObject imageObj = new JsonObject();
            imageObj.addProperty("url", image);
            embed.add("image", imageObj);
        }
        String footerDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        JsonObject footer = new JsonObject();
        footer.addProperty("text", footerDate);
        embed.add("footer", footer);
        sendWebhook(url, embed);
    }
    /**
     * Reads webhooks.<eventKey> and replaces every {player} in the description with the player's
     * display string from m_7755_(). The optional footer list of online players is built from the
     * server's current player list.
     */
    public static void sendPlayerEvent(String eventKey, MinecraftServer server, ServerPlayer player) {
        JsonObject config = configmanager.getConfig();
        JsonObject eventConfig = config.getAsJsonObject("webhooks").getAsJsonObject(eventKey);
        if (eventConfig == null) return;
        String url = eventConfig.get("url").getAsString();
        String title = eventConfig.get("title").getAsString();
        String description = eventConfig.get("description").getAsString().replace("{player}", player.m_7755_().getString());
        int color = eventConfig.get("color").getAsInt();
        // The player list is opt-in: a missing show_player_list key means only the timestamp goes
        // in the footer.
        boolean showList = eventConfig.has("show_player_list") ? eventConfig.get("show_player_list").getAsBoolean() : false;
        String datetime = getCurrentDatetime(eventConfig.get("datetime_format").getAsString());
        JsonObject embed = new JsonObject();
        if (title != null && !title.isEmpty()) embed.addProperty("title", title);
        if (description != null && !description.isEmpty()) embed.addProperty("description", description);
        embed.addProperty("color", color);
        if (eventConfig.has("image")) {
            String imageUrl = eventConfig.get("image").getAsString();
            if (imageUrl != null && !imageUrl.isEmpty()) {
                JsonObject imageObj = new JsonObject();
                imageObj.addProperty("url", imageUrl);
                embed.add("image", imageObj);
            }
        }
        StringBuilder footerText = new StringBuilder(datetime);
        if (showList) {
            List<ServerPlayer> players = server.m_6846_().m_11314_();
            // For a leave event the departing player may still be in the server's list, so entries
            // matching the player's m_20148_() are dropped. Copying first means removeIf changes
            // only the local list, not the one the server returned.
            if ("player_leave".equals(eventKey)) {
                players = new ArrayList<>(players);
                players.removeIf(p -> p.m_20148_().equals(player.m_20148_()));
            }
            // With two players online this yields a footer like "<time> | Online (2): name1,
            // name2".
            footerText.append(" | Online (").append(players.size()).append("): ");
            for (ServerPlayer p : players) {
                footerText.append(p.m_7755_().getString()).append(", ");
            }
            // Every name is followed by ", ", so the last two characters are cut off. The guard
            // keeps the timestamp intact when no names were appended.
            if (!players.isEmpty()) footerText.setLength(footerText.length() - 2);
        }
        JsonObject footer = new JsonObject();
        footer.addProperty("text", footerText.toString());
        embed.add("footer", footer);
        if (!embed.has("title") && !embed.has("description")) {
            System.err.println("Embed is empty, skipping send.");
            return;
        }
        sendWebhook(url, embed);
    }
    /**
     * The url comes from the shared maintenance section and the text from
     * maintenance.events.<eventKey>. The method returns silently when either section is absent.
     */
    public static void sendMaintenanceEvent(String eventKey, MinecraftServer server, String duration) {
        JsonObject config = configmanager.getConfig();
        JsonObject maintConfig = config.getAsJsonObject("webhooks").getAsJsonObject("maintenance");
        if (maintConfig == null) return;
        JsonObject eventConfig = maintConfig.getAsJsonObject("events").getAsJsonObject(eventKey);
        if (eventConfig == null) return;
        String url = maintConfig.get("url").getAsString();
        String title = eventConfig.get("title").getAsString();
        String description = eventConfig.get("description").getAsString();
        // With a null duration the {duration} placeholder is left in the text unchanged.
        if (duration != null) description = description.replace("{duration}", duration);
        int color = eventConfig.get("color").getAsInt();
        String datetimeFormat = eventConfig.has("datetime_format") ? eventConfig.get("datetime_format").getAsString() : "yyyy-MM-dd HH:mm:ss";
        String datetime = getCurrentDatetime(datetimeFormat);
        JsonObject embed = new JsonObject();
        if (title != null && !title.isEmpty()) embed.addProperty("title", title);
        if (description != null && !description.isEmpty()) embed.addProperty("description", description);
        embed.addProperty("color", color);
        JsonObject footer = new JsonObject();
        footer.addProperty("text", datetime);
        embed.add("footer", footer);
        if (!embed.has("title") && !embed.has("description")) {
            System.err.println("Maintenance embed is empty, skipping send.");
            return;
        }
        sendWebhook(url, embed);
    }
    /**
     * Unlike the other senders, this one checks every level of the config for null and returns
     * early, and it gives title, description and color built-in defaults.
     */
    public static void sendServerPerformance(MinecraftServer server) {
        JsonObject config = configmanager.getConfig();
        if (config == null) {
            System.err.println("[FancyHooks] Config is null!");
            return;
        }
        JsonObject webhooksSection = config.getAsJsonObject("webhooks");
        if (webhooksSection == null) {
            return;
        }
        JsonObject perfConfig = webhooksSection.getAsJsonObject("server_performance");
        if (perfConfig == null) {
            return;
        }
        String url = perfConfig.has("url") ? perfConfig.get("url").getAsString() : null;
        // Only URLs shaped like a Discord webhook pass: https, optional canary or ptb subdomain,
        // discord.com or discordapp.com, a numeric id, then a token of letters, digits, underscore
        // or hyphen. Anything else is logged and nothing is sent.
        if (url == null || url.isEmpty() || !url.matches("https://(canary\\.|ptb\\.)?discord(app)?\\.com/api/webhooks/\\d+/[A-Za-z0-9_-]+")) {
            System.err.println("Performance webhook URL is blank or not a valid Discord webhook, skipping send.");
            return;
        }
        String title = perfConfig.has("title") ? perfConfig.get("title").getAsString() : null;
        String description = perfConfig.has("description") ? perfConfig.get("description").getAsString() : null;
        int color = perfConfig.has("color") ? perfConfig.get("color").getAsInt() : 0xFFA500;
        String image = perfConfig.has("image") ? perfConfig.get("image").getAsString() : null;
        String datetimeFormat = perfConfig.has("datetime_format") ? perfConfig.get("datetime_format").getAsString() : "yyyy-MM-dd HH:mm:ss";
        // The date is formatted before the try block, so a bad pattern throws out of this method
        // instead of reaching the catch below.
        String datetime = getCurrentDatetime(datetimeFormat);

        double tps = getServerTPS(server);
        double cpu = getServerCPU();
        double ramUsed = getUsedMemoryMB();
        double ramMax = getMaxMemoryMB();
        // If the maximum reported memory is not positive, the percentage is zero instead of
        // dividing by it.
        double ramPercent = ramMax > 0 ? (ramUsed / ramMax) * 100.0 : 0;
        long tickTime = getTickTime(server);

        Map<String, Integer> mobMap = getMobCounts(server);

        StringBuilder warnings = new StringBuilder();
        // The warning uses the same 90 percent line at which the RAM field turns red.
        if (ramPercent > 90) {
            warnings.append(":warning: RAM usage high! (" + String.format("%.1f", ramPercent) + "%)\n");
        }
        // Fifty milliseconds per tick is the budget for 20 ticks per second, so a longer mean tick
        // is flagged.
        if (tickTime > 50) {
            warnings.append(":warning: Server is behind in ticks! (" + tickTime + "ms)\n");
        }

        // Any exception while building or posting the report is logged by message only and the
        // method returns normally.
        try {
            JsonObject embed = new JsonObject();
            embed.addProperty("title", title != null ? title : "⚡ Server Performance Report");
            embed.addProperty("description", description != null ? description : "Here are the latest Minecraft server stats.");
            embed.addProperty("color", color);
            if (image != null && !image.isEmpty()) {
                JsonObject imageObj = new JsonObject();
                imageObj.addProperty("url", image);
                embed.add("image", imageObj);
            }
            // Discord renders the <t:seconds:F> tag as a full date and time in each reader's own
            // locale, so the footer needs only Unix seconds.
            long nowUnix = System.currentTimeMillis() / 1000L;
            JsonObject footer = new JsonObject();
            footer.addProperty("text", "As of <t:" + nowUnix + ":F> | Generated by FancyHooks");
            embed.add("footer", footer);

            JsonArray fields = new JsonArray();
            // TPS field
            String tpsEmoji = tps >= 19.0 ? "🟢" : tps >= 15.0 ? "🟡" : "🔴";
            // TPS at or above 19 is green, from 15 up to 19 is yellow, and below 15 is red. A mean
            // of 12.5 TPS therefore shows red.
            JsonObject tpsField = new JsonObject();
            tpsField.addProperty("name", tpsEmoji + " TPS");
            tpsField.addProperty("value", String.format("`%.2f`", tps));
            tpsField.addProperty("inline", true);
            fields.add(tpsField);
            // Tick Time field
            String tickEmoji = tickTime <= 50 ? "🟢" : tickTime <= 100 ? "🟡" : "🔴";
            // A tick of 50 ms or less is green, up to 100 ms is yellow, and anything longer is
            // red.
            JsonObject tickField = new JsonObject();
            tickField.addProperty("name", tickEmoji + " Tick Time");
            tickField.addProperty("value", String.format("`%d ms`", tickTime));
            tickField.addProperty("inline", true);
            fields.add(tickField);
            // CPU field
            String cpuEmoji = cpu < 60 ? "🟢" : cpu < 85 ? "🟡" : "🔴";
            // CPU under 60 percent is green, under 85 percent yellow, otherwise red. A value of
            // 0.0 from a failed reading also shows green.
            JsonObject cpuField = new JsonObject();
            cpuField.addProperty("name", cpuEmoji + " CPU Usage");
            cpuField.addProperty("value", String.format("`%.1f%%`", cpu));
            cpuField.addProperty("inline", true);
            fields.add(cpuField);
            // RAM field
            String ramEmoji = ramPercent < 70 ? "🟢" : ramPercent < 90 ? "🟡" : "🔴";
            // RAM under 70 percent is green, under 90 percent yellow, otherwise red, matching the
            // warning threshold above.
            JsonObject ramField = new JsonObject();
            ramField.addProperty("name", ramEmoji + " RAM Usage");
            ramField.addProperty("value", String.format("`%.1f MB / %.1f MB (%.1f%%)`", ramUsed, ramMax, ramPercent));
            ramField.addProperty("inline", true);
            fields.add(ramField);
            // Players Online field
            List<ServerPlayer> players = server.m_6846_().m_11314_();
            // The field is not inline, so it takes its own row. Its value is the count over the
            // maximum from m_7418_(), then the names, for example "`3/20`" followed by three names
            // on the next line.
            StringBuilder playerList = new StringBuilder();
            if (players.isEmpty()) {
                playerList.append("*(No players online)*");
            } else {
                for (ServerPlayer p : players) {
                    playerList.append(p.m_7755_().getString()).append(", ");
                }
                // Removes the trailing ", " after the last name; the length check keeps an empty
                // builder safe.
                if (playerList.length() > 2) playerList.setLength(playerList.length() - 2);
            }
            JsonObject playerField = new JsonObject();
            playerField.addProperty("name", "👥 Players Online");
            playerField.addProperty("value", String.format("`%d/%d`\n%s", players.size(), server.m_7418_(), playerList.toString()));
            playerField.addProperty("inline", false);
            fields.add(playerField);
            // Top Mobs field
            List<Map.Entry<String, Integer>> mobEntries = new ArrayList<>(mobMap.entrySet());
            // Sorts by count in descending order. Mobs with equal counts keep the unspecified
            // order of the HashMap they came from.
            mobEntries.sort((a, b) -> b.getValue().compareTo(a.getValue()));
            StringBuilder topMobs = new StringBuilder();
            int mobTotal = 0;
            // Only the first five names are listed, but the title total counts every kind. With
            // seven kinds holding 10, 8, 5, 4, 3, 2 and 1 mobs, five lines are shown and the total
            // is 33.
            int mobShow = Math.min(5, mobEntries.size());
            for (int i = 0; i < mobShow; i++) {
                Map.Entry<String, Integer> entry = mobEntries.get(i);
                topMobs.append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
                mobTotal += entry.getValue();
            }
            for (int i = mobShow; i < mobEntries.size(); i++) {
                mobTotal += mobEntries.get(i).getValue();
            }
            // Drops the newline after the last listed mob so the field does not end in a blank
            // line.
            if (topMobs.length() > 0) topMobs.setLength(topMobs.length() - 1);
            JsonObject mobsField = new JsonObject();
            mobsField.addProperty("name", "🐾 Top Mobs (Total: " + mobTotal + ")");
            mobsField.addProperty("value", topMobs.length() > 0 ? topMobs.toString() : "*(No mobs found)*");
            mobsField.addProperty("inline", false);
            fields.add(mobsField);
            // Add warnings if needed
            if (warnings.length() > 0) {
                // The warnings field is added only when at least one threshold above was crossed,
                // and it is always the last field.
                JsonObject warnField = new JsonObject();
                warnField.addProperty("name", "⚠️ Warnings");
                warnField.addProperty("value", warnings.toString());
                warnField.addProperty("inline", false);
                fields.add(warnField);
            }
            // Keep at most 25 fields
            while (fields.size() > 25) {
                // Discord allows at most 25 fields per embed. Extra fields are removed from the
                // end, so the most recently added ones go first.
                fields.remove(fields.size() - 1);
            }
            embed.add("fields", fields);
            sendWebhook(url, embed);
        } catch (Exception ex) {
            System.err.println("[FancyHooks] Exception while building or sending performance webhook: " + ex.getMessage());
        }
    }
    private static double getServerTPS(MinecraftServer server) {
        // The f_129748_ values are treated as nanoseconds. A mean of 80,000,000 becomes 80 ms and
        // 1000 / 80 = 12.5 TPS. A mean of 25 ms would give 40, which the cap lowers to 20.
        double meanTickTime = mean(server.f_129748_) * 1.0E-6;
        return Math.min(1000.0 / meanTickTime, 20.0);
    }
    private static long getTickTime(MinecraftServer server) {
        // Integer division truncates, so a mean of 49,999,999 ns reports 49 ms and does not
        // trigger the over-50 warning.
        return mean(server.f_129748_) / 1_000_000L;
    }
    private static long mean(long[] values) {
        long sum = 0L;
        for (long v : values) sum += v;
        // The sum is a long and the division truncates toward zero, so the mean loses any
        // fractional nanosecond.
        return sum / values.length;
    }
    public static double getServerCPU() {
        try {
            // The cast needs the JDK's com.sun.management bean. If it is unavailable, the
            // resulting exception is caught and the method reports 0.0.
            OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            double load = os.getProcessCpuLoad();
            // getProcessCpuLoad returns a negative value when no reading is available. A reading
            // of 0.01 percent or less is also ignored, and the method falls back to the system
            // load average.
            if (load >= 0) {
                double percent = load * 100.0;
                if (percent > 0.01) return percent;
            }
            double avg = os.getSystemLoadAverage();
            int cores = Runtime.getRuntime().availableProcessors();
            // The load average is spread over the available cores and capped at 100. A load of 2.0
            // on 4 cores gives 50 percent, while 6.0 on 4 cores gives 150, which is capped to 100.
            if (avg >= 0 && cores > 0) {
                return Math.min((avg / cores) * 100.0, 100.0);
            }
            return 0.0;
        } catch (Exception e) {
            return 0.0;
        }
    }
    public static double getUsedMemoryMB() {
        // Used heap is the allocated total minus its free part, converted from bytes to mebibytes.
        // For example, 536,870,912 allocated with 268,435,456 free gives 256.0.
        return (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024.0 / 1024.0;
    }
    public static double getMaxMemoryMB() {
        // This is the heap ceiling the JVM may grow to, not the amount allocated now, so the RAM
        // percentage is measured against the largest possible heap.
        return Runtime.getRuntime().maxMemory() / 1024.0 / 1024.0;
    }
    private static Map<String, Integer> getMobCounts(MinecraftServer server) {
        // Walks every level from m_129785_() and every entity from m_8583_(), counting only
        // instances of Mob. Counts are keyed by the display string, so the same kind found in
        // several levels is added into one entry.
        Map<String, Integer> mobCounts = new HashMap<>();
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (entity instanceof Mob) {
                    String mobName = entity.m_6095_().m_20676_().getString();
                    mobCounts.merge(mobName, 1, Integer::sum);
                }
            }
        }
        return mobCounts;
    }
    private static String getCurrentDatetime(String format) {
        // A new SimpleDateFormat is built on each call, so nothing is shared between threads. An
        // invalid pattern makes the constructor throw IllegalArgumentException, which propagates
        // to the caller.
        return new SimpleDateFormat(format).format(new Date());
    }
    private static void sendWebhook(String url, JsonObject embed) {
        // Every sender funnels through here. An empty or null url is logged and skipped before any
        // connection is opened.
        if (url == null || url.isEmpty()) {
            System.err.println("Webhook URL is blank, skipping send.");
            return;
        }
        try {
            // The debug flag is reread from the config before each log line, so changing it takes
            // effect on the next step, even partway through a send.
            if (configmanager.getConfig().has("debug") && configmanager.getConfig().get("debug").getAsBoolean()) {
                System.out.println("[FancyHooks] sendWebhook: embed param: " + embed);
            }
            JsonArray embeds = new JsonArray();
            embeds.add(embed);
            JsonObject payload = new JsonObject();
            payload.add("embeds", embeds);
            if (configmanager.getConfig().has("debug") && configmanager.getConfig().get("debug").getAsBoolean()) {
                System.out.println("[FancyHooks] sendWebhook: payload object: " + payload);
            }
            String jsonPayload = payload.toString();
            if (configmanager.getConfig().has("debug") && configmanager.getConfig().get("debug").getAsBoolean()) {
                System.out.println("[FancyHooks] Discord Payload: " + jsonPayload);
            }
            // A malformed url throws here and ends up in the catch below, so nothing is sent and
            // the error is printed only in debug mode.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("User-Agent", "Minecraft/FancyHooks");
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            // Bounded waits, so a slow or silent endpoint holds the calling thread for seconds, not
            // for good.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // The body must be fully written and the stream closed before getResponseCode, which
            // waits for the server's reply within the read timeout.
            try (OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8)) {
                writer.write(jsonPayload);
                writer.flush();
            }
            int responseCode = connection.getResponseCode();
            if (configmanager.getConfig().has("debug") && configmanager.getConfig().get("debug").getAsBoolean()) {
                System.out.println("[FancyHooks] Discord HTTP response code: " + responseCode);
            }
            // Discord answers a successful webhook post without a wait parameter with 204 No
            // Content, so any other code is treated as a failure.
            if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
                if (configmanager.getConfig().has("debug") && configmanager.getConfig().get("debug").getAsBoolean()) {
                    System.err.println("Webhook failed with response code: " + responseCode);
                    // In debug mode the response body is echoed line by line to stderr to show why
                    // Discord rejected the message.
                    try (BufferedReader br = new BufferedReader(
                            new InputStreamReader(connection.getErrorStream(), StandardCharsets.UTF_8)
                    )) {
                        String line;
                        while ((line = br.readLine()) != null) {
                            System.err.println("Discord Error: " + line);
                        }
                    }
                } else if (responseCode != HttpURLConnection.HTTP_BAD_METHOD) {
                    // Reached only with debug off. A 405 response is left silent here, and every
                    // other failure code is printed once.
                    System.err.println("Failed to send webhook: " + responseCode);
                }
            }
        } catch (Exception e) {
            // Network and I/O errors are swallowed unless debug is on, so a send never throws back
            // into the server code that called it.
            if (configmanager.getConfig().has("debug") && configmanager.getConfig().get("debug").getAsBoolean()) {
                System.err.println("Failed to send webhook: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }
    /**
     * Does nothing unless webhooks.milestone_player_count exists. The threshold comes from a
     * separate top-level key and defaults to 10.
     */
    public static void checkAndSendMilestone(MinecraftServer server) {
        JsonObject config = configmanager.getConfig();
        if (!config.has("webhooks") || !config.getAsJsonObject("webhooks").has("milestone_player_count")) return;
        int milestone = config.has("milestone_player_count_value") ? config.get("milestone_player_count_value").getAsInt() : 10;
        int online = server.m_6846_().m_11314_().size();
        // Each count at or above the threshold that differs from the last one announced is sent.
        // With a threshold of 10, going from 10 to 11 players sends twice, while repeated calls at
        // 11 send nothing more.
        if (online >= milestone && lastMilestoneAnnounced != online) {
            sendMilestonePlayerCount(server, online);
            lastMilestoneAnnounced = online;
        }
        // Dropping below the threshold resets the memory, so the next rise to 10 or more is
        // announced again.
        if (online < milestone) lastMilestoneAnnounced = -1;
    }
    /**
     * Replaces every {count} in the configured description with the given number. Image and
     * datetime_format are optional, and a missing format falls back to the same default pattern
     * used elsewhere.
     */
    public static void sendMilestonePlayerCount(MinecraftServer server, int count) {
        JsonObject config = configmanager.getConfig();
        JsonObject eventConfig = config.getAsJsonObject("webhooks").getAsJsonObject("milestone_player_count");
        if (eventConfig == null) return;
        String url = eventConfig.get("url").getAsString();
        String title = eventConfig.get("title").getAsString();
        String description = eventConfig.get("description").getAsString().replace("{count}", String.valueOf(count));
        int color = eventConfig.get("color").getAsInt();
        String image = eventConfig.has("image") ? eventConfig.get("image").getAsString() : null;
        String datetimeFormat = eventConfig.has("datetime_format") ? eventConfig.get("datetime_format").getAsString() : "yyyy-MM-dd HH:mm:ss";
        String datetime = getCurrentDatetime(datetimeFormat);
        JsonObject embed = new JsonObject();
        if (title != null && !title.isEmpty()) embed.addProperty("title", title);
        if (description != null && !description.isEmpty()) embed.addProperty("description", description);
        embed.addProperty("color", color);
        if (image != null && !image.isEmpty()) {
            JsonObject imageObj = new JsonObject();
            imageObj.addProperty("url", image);
            embed.add("image", imageObj);
        }
        JsonObject footer = new JsonObject();
        footer.addProperty("text", datetime);
        embed.add("footer", footer);
        sendWebhook(url, embed);
    }
}
