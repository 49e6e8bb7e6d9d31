/*
 * Sends webhook calls from Forge server events, with a maintenance mode that holds most of them
 * back. One instance registered on the event bus holds the shared state. The command handlers set
 * or clear maintenanceMode and its deadline, and the tick handler ends it once the deadline
 * passes. The start, stop, join and leave handlers skip their calls while it is on. Every 100
 * ticks the tick handler also reports performance on a load-based schedule, weather changes and
 * time-of-day changes, the last only outside maintenance.
 */
package org.galderen.fancyhooks;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.logging.LogUtils;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

@Mod(FancyHooks.MODID)
public class FancyHooks {
  public static final String MODID = "fancyhooks";
  public static final Logger LOGGER = LogUtils.getLogger();

  private boolean maintenanceMode = false;
  /**
   * Tick at which maintenance ends by itself; -1 means no deadline, which the > 0 check in
   * onServerTick relies on.
   */
  private long maintenanceEndTick = -1;
  /**
   * Starting at 0 makes the first gated tick pass send stats at once.
   */
  private long nextPerformanceTick = 0;

  /**
   * Intervals in ticks: at 20 ticks per second they are 30, 15 and 5 minutes. Each is a multiple
   * of 100, so each lines up with the tick handler's 100-tick gate.
   */
  private static final int PERF_INTERVAL_NORMAL = 36000;
  private static final int PERF_INTERVAL_HIGH = 18000;
  private static final int PERF_INTERVAL_CRITICAL = 6000;

  public FancyHooks() {
    MinecraftForge.EVENT_BUS.register(this);
  }

  /**
   * Ticks are counted at 20 per second: "2h" gives 2*20*60*60 = 144000, "1d" gives 1728000, and a
   * bare "30" counts as minutes, giving 36000. Anything left after the suffix is stripped that is
   * not a whole number makes Long.parseLong throw NumberFormatException.
   */
  private long parseDurationToTicks(String input) {
    input = input.trim().toLowerCase();
    if (input.endsWith("d")) {
      return Long.parseLong(input.replace("d", "")) * 20L * 60L * 60L * 24L;
    } else if (input.endsWith("h")) {
      return Long.parseLong(input.replace("h", "")) * 20L * 60L * 60L;
    } else if (input.endsWith("min")) {
      return Long.parseLong(input.replace("min", "")) * 20L * 60L;
    } else if (input.endsWith("m")) {
      return Long.parseLong(input.replace("m", "")) * 20L * 60L;
    } else {
      return Long.parseLong(input) * 20L * 60L;
    }
  }

  @SubscribeEvent
  public void onServerStarting(ServerStartingEvent event) {
    // getConfig loads the config on its first call, so this check also performs the first load.
    if (!maintenanceMode && configmanager.getConfig() != null) {
      webhooks.sendServerEvent("server_start", event.getServer());
    }
  }

  @SubscribeEvent
  public void onServerStopping(ServerStoppingEvent event) {
    if (!maintenanceMode && configmanager.getConfig() != null) {
      webhooks.sendServerEvent("server_stop", event.getServer());
    }
  }

  @SubscribeEvent
  public void onRegisterCommands(RegisterCommandsEvent event) {
    event.getDispatcher().register(
      Commands.m_82127_("fancyhooks")
        .requires(source -> source.m_6761_(4) && source.m_81377_() != null && source.m_81377_().m_6982_() && source.m_81368_().equalsIgnoreCase("Server"))
        .then(Commands.m_82127_("reload")
          .executes(ctx -> {
            configmanager.reloadConfig();
            webhooks.sendServerEvent("test", ctx.getSource().m_81377_());
            ctx.getSource().m_288197_(() -> Component.m_237113_("[FancyHooks] Config reloaded!"), false);
            return 1;
          })
        )
        .then(Commands.m_82127_("maintenance")
          .then(Commands.m_82129_("duration", StringArgumentType.string())
            .executes(ctx -> {
              String duration = StringArgumentType.getString(ctx, "duration");
              // The duration is parsed before any field is assigned, so input that makes
              // parseDurationToTicks throw leaves maintenance state unchanged.
              maintenanceEndTick = ctx.getSource().m_81377_().m_129921_() + parseDurationToTicks(duration);
              maintenanceMode = true;
              // The player list's m_6628_ gets true here and false on both ending paths.
              ctx.getSource().m_81377_().m_6846_().m_6628_(true);
              webhooks.sendMaintenanceEvent("maintenance_start", ctx.getSource().m_81377_(), duration);
              ctx.getSource().m_288197_(() -> Component.m_237113_("[FancyHooks] Maintenance mode enabled for " + duration), false);
              return 1;
            })
          )
          .then(Commands.m_82127_("end")
            .executes(ctx -> {
              maintenanceMode = false;
              maintenanceEndTick = -1;
              ctx.getSource().m_81377_().m_6846_().m_6628_(false);
              webhooks.sendMaintenanceEvent("maintenance_end", ctx.getSource().m_81377_(), null);
              ctx.getSource().m_288197_(() -> Component.m_237113_("[FancyHooks] Maintenance mode ended."), false);
              return 1;
            })
          )
        )
    );
  }

  @SubscribeEvent
  public void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
    if (maintenanceMode) return;
    if (event.getEntity() instanceof ServerPlayer player) {
      webhooks.sendPlayerEvent("player_join", player.m_20194_(), player);
      // The milestone check runs on joins only, never on leaves.
      webhooks.checkAndSendMilestone(player.m_20194_());
    }
  }

  @SubscribeEvent
  public void onPlayerLeave(PlayerEvent.PlayerLoggedOutEvent event) {
    if (maintenanceMode) return;
    if (event.getEntity() instanceof ServerPlayer player) {
      webhooks.sendPlayerEvent("player_leave", player.m_20194_(), player);
    }
  }

  private String lastTodKey = "";
  private String lastWeatherState = "";

  @SubscribeEvent
  public void onServerTick(TickEvent.ServerTickEvent event) {
    if (event.phase != TickEvent.Phase.END) return;

    MinecraftServer server = null;
    try {
      server = ServerLifecycleHooks.getCurrentServer();
    } catch (Exception e) {
      // ignore: server may not be initialized yet
    }
    if (server == null) return;

    // The steps below run only on ticks whose count is a multiple of 100, so maintenance can end
    // up to 99 ticks after its deadline.
    if ((server.m_129921_() % 100) != 0) return;

    if (maintenanceMode && maintenanceEndTick > 0 && server.m_129921_() >= maintenanceEndTick) {
      maintenanceMode = false;
      maintenanceEndTick = -1;
      server.m_6846_().m_6628_(false);
      webhooks.sendMaintenanceEvent("maintenance_end", server, null);
    }

    if (server.m_129921_() >= nextPerformanceTick) {
      double cpu = webhooks.getServerCPU();
      double ramUsed = webhooks.getUsedMemoryMB();
      double ramMax = webhooks.getMaxMemoryMB();
      // The ramMax guard avoids dividing by zero. Example: 7400 MB used of 8000 MB is 92.5%, which
      // is above 90 but not 97, so with CPU at 50 the next report is 18000 ticks later.
      double ramPercent = ramMax > 0 ? (ramUsed / ramMax) * 100.0 : 0.0;
      int interval;
      if (cpu > 97.0 || ramPercent > 97.0) {
        interval = PERF_INTERVAL_CRITICAL;
      } else if (cpu > 90.0 || ramPercent > 90.0) {
        interval = PERF_INTERVAL_HIGH;
      } else {
        interval = PERF_INTERVAL_NORMAL;
      }
      webhooks.sendServerPerformance(server);
      nextPerformanceTick = server.m_129921_() + interval;
    }

    // Weather is read before the maintenance return, so changes are reported during maintenance as
    // well. lastWeatherState starts empty, so the first successful read sends a message.
    String weatherType = null;
    try {
      boolean isRaining = server.m_129783_().m_46471_();
      boolean isThundering = server.m_129783_().m_46470_();
      if (isThundering) weatherType = "thunder";
      else if (isRaining) weatherType = "rain";
      else weatherType = "clear";
    } catch (Exception e) {
      // ignore: weatherType stays null and the last state is kept
    }
    if (weatherType != null && !weatherType.equals(lastWeatherState)) {
      webhooks.sendWeatherChange(server, weatherType);
      lastWeatherState = weatherType;
    }

    if (maintenanceMode) return;

    // Each 24000-tick day is split into four 6000-tick quarters: 7000 is "noon" and 19500 is
    // "night". A negative remainder fails every >= 0 test and lands in "night".
    long dayTime = server.m_129783_().m_46468_() % 24000L;
    String todKey;
    if (dayTime >= 0 && dayTime < 6000) todKey = "morning";
    else if (dayTime >= 6000 && dayTime < 12000) todKey = "noon";
    else if (dayTime >= 12000 && dayTime < 18000) todKey = "evening";
    else todKey = "night";

    if (!todKey.equals(lastTodKey)) {
      webhooks.sendTimeOfDay(todKey, server);
      lastTodKey = todKey;
    }
  }
}
