/*
 * Drives FancyHooks end to end. Each test rebuilds the default config with its URLs aimed at the
 * local DiscordStandIn, starts a MinecraftServer that loads the mod, then issues console commands
 * and ticks. It checks the embeds DiscordStandIn kept, or the text printed to the captured
 * System.out and System.err. One DiscordStandIn serves the whole class, and only its received list
 * is cleared between tests, while the server and the log are made fresh for each test. Helpers
 * edit and reload the config file, pick embeds by webhook name and read titles and footers, and
 * whitelist() serves as the sign of maintenance mode.
 */
package org.galderen.fancyhooks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import discord.DiscordStandIn;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs FancyHooks in the stand-in server, as the host loads it, and reads the embeds the Discord
 * stand-in received. Each test starts with the default config, its URLs pointed at the stand-in as
 * https://discord.com/api/webhooks/1/<name> (join, leave, maint, performance, weather, main ...).
 */
class FancyHooksTest {
  /**
   * Relative to the working directory, so it is the same file the mod writes on reload and these
   * tests edit.
   */
  private static final Path CONFIG = Path.of("config/fancyhooks_config.json");
  /**
   * A regex for the default footer time in the yyyy-MM-dd HH:mm:ss form; the join and leave tests
   * append the online-list pattern to it.
   */
  private static final String DATE = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";
  /**
   * Opened once for the class, so port 443 is bound a single time; startServer clears its messages
   * before each test.
   */
  private static DiscordStandIn discord;

  /**
   * Collects everything printed to System.out and System.err during a test; it is new for each
   * test because JUnit makes a new test object for each method.
   */
  private final ByteArrayOutputStream log = new ByteArrayOutputStream();
  /**
   * The original streams, kept so stopServer can put them back.
   */
  private final PrintStream out = System.out;
  private final PrintStream err = System.err;
  private MinecraftServer server;

  @BeforeAll
  static void startDiscord() throws Exception {
    discord = new DiscordStandIn();
  }

  @AfterAll
  static void stopDiscord() {
    discord.stop();
  }

  @BeforeEach
  void startServer() throws Exception {
    // Deleting first makes reloadConfig write the default file, which still holds placeholder URLs
    // such as webhooks/your-join-url.
    Files.deleteIfExists(CONFIG);
    configmanager.reloadConfig();
    // Rewrites each placeholder, e.g. webhooks/your-join-url to webhooks/1/join, a path
    // DiscordStandIn accepts (a numeric id, then a token); the second reload loads those URLs
    // before any server exists.
    Files.writeString(CONFIG, Files.readString(CONFIG).replaceAll("webhooks/your-([a-z]+)-url", "webhooks/1/$1"));
    configmanager.reloadConfig();
    // Drops messages from earlier tests, such as the stop embed the previous stopServer sent, so
    // the lists hold only this test's posts.
    discord.received().clear();
    // Capture starts before the server is built so that its start-up output lands in the log too.
    PrintStream capture = new PrintStream(log, true, StandardCharsets.UTF_8);
    System.setOut(capture);
    System.setErr(capture);
    // Building the server loads the mod and posts the start embed at once; tests read
    // last("start") without ticking.
    server = new MinecraftServer(FancyHooks.class.getName());
  }

  @AfterEach
  void stopServer() {
    try {
      // Some tests already stopped the server with the stop command; the finally restores the
      // streams even if stop throws.
      if (server.isRunning()) server.stop();
    } finally {
      System.setOut(out);
      System.setErr(err);
    }
  }

  private void console(String line) {
    // Of the sources these tests use, only the console source from createCommandSourceStack gets
    // the fancyhooks command to run, as onlyTheDedicatedServersConsoleMayRunTheCommand shows.
    server.runCommand(server.createCommandSourceStack(), line);
  }

  private void ticks(int count) {
    // One server tick per pass; in these tests the mod's periodic posts and its maintenance check
    // come on multiples of 100 ticks.
    for (int i = 0; i < count; i++) server.tick();
  }

  private JsonObject readConfig() throws Exception {
    return JsonParser.parseString(Files.readString(CONFIG)).getAsJsonObject();
  }

  /** Edits the config file, then reloads it from the console. */
  private void edit(Consumer<JsonObject> change) throws Exception {
    JsonObject config = readConfig();
    change.accept(config);
    // Written as compact JSON with no comment header; the console reload then reads it.
    Files.writeString(CONFIG, config.toString());
    console("fancyhooks reload");
  }

  private static JsonObject webhook(JsonObject config, String name) {
    return config.getAsJsonObject("webhooks").getAsJsonObject(name);
  }

  /** The embeds posted to https://discord.com/api/webhooks/1/<name>, oldest first. */
  private List<JsonObject> embeds(String name) {
    // Matches the exact path, so posts to another name never show here; only the first embed of
    // each body is kept.
    return discord.received().stream()
      .filter(message -> message.path().equals("/api/webhooks/1/" + name))
      .map(message -> JsonParser.parseString(message.body()).getAsJsonObject().getAsJsonArray("embeds").get(0).getAsJsonObject())
      .toList();
  }

  private JsonObject last(String name) {
    List<JsonObject> embeds = embeds(name);
    // Fails with the webhook name instead of an index error when nothing was posted.
    assertFalse(embeds.isEmpty(), "no embed posted to " + name);
    return embeds.get(embeds.size() - 1);
  }

  private static String text(JsonObject embed, String key) {
    return embed.get(key).getAsString();
  }

  private static String footer(JsonObject embed) {
    return embed.getAsJsonObject("footer").get("text").getAsString();
  }

  private boolean whitelist() {
    // Tests read a whitelist in use as maintenance mode being on.
    return server.m_6846_().isUsingWhitelist();
  }

  // One test a job (../shared/JOBS.md), in its order.

  @Test
  void configFileIsWrittenOnFirstUseWithHeaderAndDefaults() throws Exception {
    // The file exists from startServer, so delete cannot fail; the console reload must then
    // recreate it with its comment header.
    Files.delete(CONFIG);
    console("fancyhooks reload");
    String file = Files.readString(CONFIG);
    assertTrue(file.startsWith("/*\n====") && file.contains("FancyHooks Config"));
    JsonObject config = readConfig();
    assertFalse(config.get("debug").getAsBoolean());
    assertEquals(10, config.get("milestone_player_count_value").getAsInt());
    assertEquals("Maintenance Mode Disabled", text(webhook(config, "maintenance").getAsJsonObject("events").getAsJsonObject("maintenance_end"), "title"));
    assertEquals("yyyy-MM-dd HH:mm:ss", text(webhook(config, "time_of_day").getAsJsonObject("events").getAsJsonObject("night"), "datetime_format"));
    assertEquals("https://example.com/thunder.png", text(config.getAsJsonObject("weather_webhook"), "thunder_image"));
  }

  @Test
  void serverStartPostsItsEmbedWithTheDateInItsFormat() throws Exception {
    JsonObject start = last("start");
    assertEquals("Server Starting Up", text(start, "title"));
    assertEquals("The server is starting up!", text(start, "description"));
    assertEquals(0x00ff00, start.get("color").getAsInt());
    assertEquals("https://example.com/start.png", text(start.getAsJsonObject("image"), "url"));
    assertTrue(footer(start).matches(DATE), footer(start));

    // The quoted 'Up since' is literal text in the date pattern; the start embed is sent only when
    // a server is built, so the test stops and rebuilds one to see the new format.
    edit(config -> webhook(config, "server_start").addProperty("datetime_format", "'Up since' dd.MM.yyyy"));
    server.stop();
    server = new MinecraftServer(FancyHooks.class.getName());
    assertTrue(footer(last("start")).matches("Up since \\d\\d\\.\\d\\d\\.\\d{4}"), footer(last("start")));
  }

  @Test
  void stopPostsTheServerStopEmbed() {
    console("stop");
    assertFalse(server.isRunning());
    assertEquals("Server Shutting Down", text(last("stop"), "title"));
  }

  @Test
  void reloadReadsTheFileAgainAndSendsTheTestEvent() throws Exception {
    console("fancyhooks reload");
    // The default config has no test webhook, so a plain reload posts nothing to it.
    assertTrue(embeds("test").isEmpty());
    // One edit adds a test webhook and changes a title, so the single reload must both post the
    // test embed and make the new join title apply.
    edit(config -> {
      JsonObject test = new JsonObject();
      test.addProperty("url", "https://discord.com/api/webhooks/1/test");
      test.addProperty("title", "Test");
      test.addProperty("description", "Reloaded");
      test.addProperty("color", 1);
      webhook(config, "player_join").addProperty("title", "Hello again");
      config.getAsJsonObject("webhooks").add("test", test);
    });
    assertTrue(log.toString().contains("[FancyHooks] Config reloaded!"));
    assertEquals("Reloaded", text(last("test"), "description"));
    console("join Alex");
    assertEquals("Hello again", text(last("join"), "title"));
  }

  @Test
  void maintenanceTurnsOnTheWhitelistAndPostsItsStart() {
    console("fancyhooks maintenance 2h");
    assertTrue(log.toString().contains("[FancyHooks] Maintenance mode enabled for 2h"));
    assertTrue(whitelist());
    JsonObject start = last("maint");
    assertEquals("Maintenance Mode Enabled", text(start, "title"));
    assertTrue(footer(start).matches(DATE));
  }

  @Test
  void maintenanceEndTurnsOffTheWhitelistAndPostsItsEnd() {
    console("fancyhooks maintenance 2h");
    console("fancyhooks maintenance end");
    assertTrue(log.toString().contains("[FancyHooks] Maintenance mode ended."));
    assertFalse(whitelist());
    assertEquals("Maintenance Mode Disabled", text(last("maint"), "title"));
  }

  @Test
  void maintenanceEndsAtTheFirstCheckAfterItsDeadline() {
    // Worked case: start at tick 250 with a bare 1, which is one minute or 1200 ticks, so the
    // deadline is tick 1450; at tick 1499 the whitelist is still on, and the check at tick 1500
    // ends it.
    ticks(250);
    console("fancyhooks maintenance 1");
    ticks(1499 - 250);
    assertTrue(whitelist());
    ticks(1);
    assertFalse(whitelist());
    assertEquals("Maintenance Mode Disabled", text(last("maint"), "title"));
    // Ending by deadline posts the end embed but does not print the message that maintenance end
    // prints.
    assertFalse(log.toString().contains("Maintenance mode ended."));
  }

  @Test
  void maintenanceSilencesPlayerTimeAndStopEmbedsButNotWeatherOrPerformance() throws Exception {
    // With the milestone at one, a single join would otherwise announce it.
    edit(config -> config.addProperty("milestone_player_count_value", 1));
    console("fancyhooks maintenance 2h");
    server.m_6846_().m_6628_(false); // someone on the whitelist may still join
    console("join Alex");
    console("leave Alex");
    // Reaches the hundredth tick so the periodic weather, performance and time-of-day posts are
    // due.
    ticks(100);
    console("stop");
    // Weather and performance still post during maintenance, while join, leave, milestone, time of
    // day (main) and stop stay silent.
    assertEquals(1, embeds("weather").size());
    assertEquals(1, embeds("performance").size());
    for (String quiet : List.of("join", "leave", "milestone", "main", "stop")) {
      assertTrue(embeds(quiet).isEmpty(), quiet);
    }
  }

  @Test
  void joinPostsTheNameAndTheOnlineList() throws Exception {
    console("join Alex");
    console("join Sam");
    JsonObject join = last("join");
    assertEquals("Player Joined!", text(join, "title"));
    assertEquals("Sam has joined the server! Welcome!", text(join, "description"));
    // The footer gives the date, then the count in parentheses, then the players in joining order.
    assertTrue(footer(join).matches(DATE + " \\| Online \\(2\\): Alex, Sam"), footer(join));

    // An endpoint that never answers holds the server thread only until the timeout.
    try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      // Plain http on a free loopback port, so the request reaches the silent socket and not
      // DiscordStandIn.
      edit(config -> webhook(config, "player_join").addProperty("url", "http://127.0.0.1:" + silent.getLocalPort() + "/"));
      // assertTimeoutPreemptively runs the command on another thread and aborts it after 15
      // seconds, so a send without a timeout fails the test instead of hanging it.
      assertTimeoutPreemptively(Duration.ofSeconds(15), () -> console("join Kim"));
    }
  }

  @Test
  void leaveListsEveryoneButThePlayerWhoLeaves() {
    console("join Alex");
    console("join Sam");
    console("leave Sam");
    JsonObject leave = last("leave");
    assertEquals("Sam has left the server.", text(leave, "description"));
    // The leaving player is not counted: with two online, Sam leaves and the footer reads Online
    // (1): Alex.
    assertTrue(footer(leave).matches(DATE + " \\| Online \\(1\\): Alex"), footer(leave));
  }

  @Test
  void milestoneIsAnnouncedOnceACountAndAgainAfterDroppingBelow() throws Exception {
    // Trace with a milestone of 2: Alex makes 1 and nothing is posted, Sam makes 2 and it is
    // announced. Sam leaving and rejoining does not announce it again, and only after both leave
    // and rejoin does the second embed come.
    edit(config -> config.addProperty("milestone_player_count_value", 2));
    console("join Alex");
    assertTrue(embeds("milestone").isEmpty());
    console("join Sam");
    assertEquals("The server just hit 2 players online! Welcome, everyone!", text(last("milestone"), "description"));
    console("leave Sam");
    console("join Sam");
    assertEquals(1, embeds("milestone").size());
    console("leave Sam");
    console("leave Alex");
    console("join Alex");
    console("join Sam");
    assertEquals(2, embeds("milestone").size());
  }

  @Test
  void performanceReportHasEveryField() {
    console("join Alex");
    // Eight mobs of six types, three of them Zombie; the report must total 8, put Zombie: 3 first
    // and list only five lines, so one type is left out.
    for (String type : List.of("Zombie", "Zombie", "Zombie", "Skeleton", "Creeper", "Spider", "Witch", "Bat")) {
      console("summon " + type);
    }
    ticks(100);
    JsonObject report = last("performance");
    assertEquals("Server Performance", text(report, "title"));
    JsonArray fields = report.getAsJsonArray("fields");
    List<String> names = fields.asList().stream().map(field -> text(field.getAsJsonObject(), "name")).toList();
    // Only the endings are compared, since each name begins with an icon.
    for (String name : List.of("TPS", "Tick Time", "CPU Usage", "RAM Usage")) {
      assertTrue(names.stream().anyMatch(n -> n.endsWith(" " + name)), name);
    }
    assertEquals("👥 Players Online", names.get(4));
    // One player of 20: the count in backticks, then a newline and the name.
    assertEquals("`1/20`\nAlex", text(fields.get(4).getAsJsonObject(), "value"));
    assertEquals("🐾 Top Mobs (Total: 8)", names.get(5));
    String mobs = text(fields.get(5).getAsJsonObject(), "value");
    assertTrue(mobs.startsWith("Zombie: 3\n") && mobs.split("\n").length == 5, mobs);
    // Six fields means no warnings field when ticks are normal; slowTicksRaiseAWarning expects one
    // more.
    assertEquals(6, fields.size());
  }

  @Test
  void weatherIsPostedOnlyWhenItChanges() {
    // The first check posts the current weather, since nothing was posted before.
    ticks(100);
    assertEquals("☀️ Clear Skies!", text(last("weather"), "title"));
    console("weather thunder");
    // Two more checks pass, but only the change to thunder posts, leaving two weather embeds.
    ticks(200);
    JsonObject thunder = last("weather");
    assertEquals("⛈️ Thunderstorm!", text(thunder, "title"));
    assertEquals("Lightning flashes and thunder roars!", text(thunder, "description"));
    assertEquals(0x800080, thunder.get("color").getAsInt());
    // Any member of this set passes as the footer.
    assertTrue(List.of("Stay safe out there!", "Don't forget your umbrella!", "Perfect weather for an adventure.",
      "Thunderstruck!", "Clear skies ahead.").contains(footer(thunder)));
    assertEquals(2, embeds("weather").size());
  }

  @Test
  void timeOfDayIsPostedOnlyWhenThePeriodChanges() {
    // After 100 ticks the time is 6100; at 1000 ticks an hour from 06:00 that reads Day 0, 12:06,
    // a Noon period.
    console("time set 6000");
    ticks(100);
    String noon = text(last("main"), "description");
    assertTrue(noon.contains(" now **Noon** in the world!\nMinecraft Time: `Day 0, 12:06`\nPlayers Online: `0/20`\n"), noon);
    // 30000 plus 100 ticks is 6100 into day 1, Noon again, so no new embed is sent.
    console("time set 30000");
    ticks(100);
    assertEquals(1, embeds("main").size());
    // 60000 plus 100 is 12100 into day 2, which is 18:06, and the mod reports it as Evening with
    // its own image.
    console("time set 60000");
    ticks(100);
    assertTrue(text(last("main"), "description").contains("**Evening**"));
    assertEquals("https://example.com/evening.png", text(last("main").getAsJsonObject("image"), "url"));
  }

  @Test
  void onlyTheDedicatedServersConsoleMayRunTheCommand() {
    // Neither a player at level 4 nor a source named Server at level 3 gets the command run; the
    // console, named Server at level 4, does.
    for (CommandSourceStack source : List.of(new CommandSourceStack("Alex", 4, server), new CommandSourceStack("Server", 3, server))) {
      log.reset();
      server.runCommand(source, "fancyhooks maintenance 2h");
      assertTrue(log.toString().contains("Unknown or incomplete command: fancyhooks maintenance 2h"));
    }
    assertFalse(whitelist());
    assertTrue(embeds("maint").isEmpty());
  }

  @Test
  void debugPrintsEachSendAndDiscordsErrorBody() throws Exception {
    // Debug output shows the embed handed to sendWebhook, the full payload and the HTTP status;
    // 204 is what DiscordStandIn answers for a post with embeds.
    edit(config -> config.addProperty("debug", true));
    console("join Alex");
    assertTrue(log.toString().contains("[FancyHooks] sendWebhook: embed param: {\"title\":\"Player Joined!\""));
    assertTrue(log.toString().contains("[FancyHooks] Discord Payload: {\"embeds\":[{\"title\":\"Player Joined!\""));
    assertTrue(log.toString().contains("[FancyHooks] Discord HTTP response code: 204"));
    // This path lacks the numeric id and token DiscordStandIn expects, so it answers 404 with an
    // Unknown Webhook body, which debug prints.
    edit(config -> webhook(config, "player_leave").addProperty("url", "https://discord.com/api/webhooks/no-such-hook"));
    console("leave Alex");
    assertTrue(log.toString().contains("Discord Error: {\"message\": \"Unknown Webhook\""));
  }

  @Test
  void blankUrlSkipsTheSend() throws Exception {
    edit(config -> webhook(config, "player_join").addProperty("url", ""));
    console("join Alex");
    assertTrue(log.toString().contains("Webhook URL is blank, skipping send."));
    // The start embed from startServer is the only message kept; nothing from the join reached
    // DiscordStandIn.
    assertEquals(1, discord.received().size()); // the start embed alone
  }

  // The rules the jobs rest on.

  @Test
  void everyDurationFormSetsItsDeadline() {
    // Expected deadlines at 20 ticks a second: 2d is 2 × 24 × 72000 = 3456000, 3h is 3 × 72000,
    // 15min and 15m are 15 × 1200, and a bare 5 counts as minutes, 5 × 1200 = 6000.
    Map<String, Integer> forms = Map.of("2d", 3_456_000, "3h", 216_000, "15min", 18_000, "15m", 18_000, "5", 6_000);
    for (Map.Entry<String, Integer> form : forms.entrySet()) {
      console("fancyhooks maintenance " + form.getKey());
      // One tick short of the deadline, maintenance must still be on.
      ticks(form.getValue() - 1);
      assertTrue(whitelist(), form.getKey());
      // Ticks until m_129921_ reaches the next multiple of 100, where the deadline check comes, or
      // a whole 100 when it already sits on one; maintenance must be off before the next form
      // starts.
      ticks(100 - (server.m_129921_() % 100));
      assertFalse(whitelist(), form.getKey());
    }
  }

  @Test
  void badDurationFailsAndChangesNothing() {
    console("fancyhooks maintenance nonsense");
    // The bad duration reaches the log as a NumberFormatException and maintenance stays off, so
    // joins still post.
    assertTrue(log.toString().contains("NumberFormatException"));
    assertFalse(log.toString().contains("Maintenance mode enabled"));
    assertFalse(whitelist());
    console("join Alex");
    assertEquals("Alex has joined the server! Welcome!", text(last("join"), "description"));
  }

  @Test
  void mergeAddsMissingKeysAtAnyDepthAndKeepsUserValuesAndHeader() throws Exception {
    JsonObject complete = readConfig();
    String header = Files.readString(CONFIG).substring(0, Files.readString(CONFIG).indexOf("*/") + 3);
    JsonObject partial = complete.deepCopy();
    partial.addProperty("debug", true);
    // Removes a key three objects deep; the reload must restore its default while keeping debug
    // true, a value the user set.
    webhook(partial, "maintenance").getAsJsonObject("events").getAsJsonObject("maintenance_end").remove("image");
    Files.writeString(CONFIG, header + partial);
    console("fancyhooks reload");
    assertTrue(Files.readString(CONFIG).startsWith(header));
    JsonObject merged = readConfig();
    assertTrue(merged.get("debug").getAsBoolean());
    assertEquals("https://example.com/maint_end.png",
      text(webhook(merged, "maintenance").getAsJsonObject("events").getAsJsonObject("maintenance_end"), "image"));

    // A complete file without a header must come back byte for byte, with no header added.
    Files.writeString(CONFIG, complete.toString());
    console("fancyhooks reload");
    assertEquals(complete.toString(), Files.readString(CONFIG));
  }

  @Test
  void performanceIsSentOnlyToADiscordWebhookUrl() throws Exception {
    // The placeholder URL fails the performance URL check, so at the hundredth tick the mod logs
    // the skip and no report is posted.
    edit(config -> webhook(config, "server_performance").addProperty("url", "https://discord.com/api/webhooks/your-performance-url"));
    ticks(100);
    assertTrue(log.toString().contains("Performance webhook URL is blank or not a valid Discord webhook, skipping send."));
    assertTrue(discord.received().stream().noneMatch(message -> message.body().contains("Top Mobs")));
  }

  @Test
  void slowTicksRaiseAWarning() {
    ticks(99);
    // Every entry of f_129748_ is set to 60,000,000 just before the hundredth tick, so the report
    // must show 60ms in a warnings field placed last.
    Arrays.fill(server.f_129748_, 60_000_000L);
    ticks(1);
    JsonArray fields = last("performance").getAsJsonArray("fields");
    JsonObject warnings = fields.get(fields.size() - 1).getAsJsonObject();
    assertEquals("⚠️ Warnings", text(warnings, "name"));
    assertTrue(text(warnings, "value").contains(":warning: Server is behind in ticks! (60ms)"));
  }
}
