// Stand-in for the host (Minecraft's dedicated server), not the real thing: it loads one mod as
// Forge does, holds the state the mod reads, ticks, and runs command lines, its own commands among
// them (join and leave stand in for the game clients that never connect here).
package net.minecraft.server;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

public class MinecraftServer {
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");

    /** The measured duration, in ns, of each of the last 100 ticks. */
    public final long[] f_129748_ = new long[100];
    private final PlayerList playerList = new PlayerList();
    private final ServerLevel overworld = new ServerLevel();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Object mod;
    private int tickCount;
    private boolean running = true;

    /**
     * Loads the mod as Forge does: its class must carry @Mod with a modId that META-INF/mods.toml
     * declares, and its constructor registers it on the bus. Then the commands are registered and
     * the server starts.
     */
    public MinecraftServer(String modClassName) throws ReflectiveOperationException, IOException {
        Class<?> modClass = Class.forName(modClassName);
        Mod annotation = modClass.getAnnotation(Mod.class);
        if (annotation == null || !declaredModIds(modClass).contains(annotation.value())) {
            throw new IllegalStateException(modClassName + " is not a mod that META-INF/mods.toml declares");
        }
        mod = modClass.getConstructor().newInstance();
        registerCommands();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        ServerLifecycleHooks.handleServerAboutToStart(this);
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(this));
    }

    /** The modIds of the [[mods]] entries in META-INF/mods.toml. */
    private static List<String> declaredModIds(Class<?> modClass) throws IOException {
        List<String> ids = new ArrayList<>();
        try (InputStream in = modClass.getClassLoader().getResourceAsStream("META-INF/mods.toml")) {
            if (in == null) return ids;
            for (String table : new String(in.readAllBytes(), UTF_8).split("\\[\\[")) {
                Matcher modId = MOD_ID.matcher(table);
                // Only double-quoted modId values in [[mods]] tables are found here, while Forge
                // reads mods.toml with a full TOML parser.
                if (table.startsWith("mods]]") && modId.find()) ids.add(modId.group(1));
            }
        }
        return ids;
    }

    private void registerCommands() {
        dispatcher.register(Commands.m_82127_("stop").executes(ctx -> {
            stop();
            return 1;
        }));
        LiteralArgumentBuilder<CommandSourceStack> weather = Commands.m_82127_("weather");
        for (String kind : List.of("clear", "rain", "thunder")) {
            weather.then(Commands.m_82127_(kind).executes(ctx -> {
                overworld.setWeather(kind.equals("rain"), kind.equals("thunder"));
                System.out.println("Set the weather to " + kind);
                return 1;
            }));
        }
        dispatcher.register(weather);
        dispatcher.register(Commands.m_82127_("time").then(Commands.m_82127_("set")
            .then(Commands.m_82129_("ticks", StringArgumentType.string()).executes(ctx -> {
                overworld.setDayTime(Long.parseLong(StringArgumentType.getString(ctx, "ticks")));
                System.out.println("Set the time to " + overworld.m_46468_());
                return 1;
            }))));
        dispatcher.register(Commands.m_82127_("summon")
            .then(Commands.m_82129_("type", StringArgumentType.string()).executes(ctx -> {
                String type = StringArgumentType.getString(ctx, "type");
                overworld.addFreshEntity(new Mob(new EntityType(type), this));
                System.out.println("Summoned new " + type);
                return 1;
            })));
        dispatcher.register(Commands.m_82127_("join")
            .then(Commands.m_82129_("name", StringArgumentType.string()).executes(ctx -> join(StringArgumentType.getString(ctx, "name")))));
        dispatcher.register(Commands.m_82127_("leave")
            .then(Commands.m_82129_("name", StringArgumentType.string()).executes(ctx -> leave(StringArgumentType.getString(ctx, "name")))));
    }

    private int join(String name) throws CommandSyntaxException {
        // Here every join fails while the whitelist is on, while the real server admits the names
        // on its whitelist.
        if (playerList.isUsingWhitelist()) throw new CommandSyntaxException(name + " may not join: You are not white-listed on this server!");
        ServerPlayer player = new ServerPlayer(this, name);
        playerList.m_11314_().add(player);
        System.out.println(name + " joined the game");
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return 1;
    }

    private int leave(String name) throws CommandSyntaxException {
        ServerPlayer player = playerList.m_11314_().stream().filter(p -> p.m_7755_().getString().equals(name)).findFirst()
            .orElseThrow(() -> new CommandSyntaxException("No player named " + name + " is online"));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        playerList.m_11314_().remove(player);
        System.out.println(name + " left the game");
        return 1;
    }

    /** The console: named Server, permission level 4. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack("Server", 4, this);
    }

    /** Runs a command line for the source; the error of an unknown line or a failed command is printed. */
    public void runCommand(CommandSourceStack source, String line) {
        try {
            dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            System.out.println(e.getMessage());
        } catch (RuntimeException e) {
            System.out.println("An unexpected error occurred trying to execute that command: " + e);
        }
    }

    /** One tick: the count grows, the tick events are posted and the day moves on; its duration is recorded. */
    public void tick() {
        long start = System.nanoTime();
        tickCount++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        overworld.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        f_129748_[tickCount % 100] = System.nanoTime() - start;
    }

    /**
     * Posts ServerStoppingEvent, then takes the mod off the bus, so that a later server in the same
     * JVM (as in the tests) does not reach it.
     */
    public void stop() {
        running = false;
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        MinecraftForge.EVENT_BUS.unregister(mod);
    }

    public boolean isRunning() {
        return running;
    }

    /** Tick count. */
    public int m_129921_() {
        return tickCount;
    }

    /** Player list. */
    public PlayerList m_6846_() {
        return playerList;
    }

    /** Is dedicated. */
    public boolean m_6982_() {
        return true;
    }

    /** The overworld. */
    public ServerLevel m_129783_() {
        return overworld;
    }

    /** All levels: here the overworld alone. */
    public Iterable<ServerLevel> m_129785_() {
        // Only the overworld here, while the real server also holds the Nether and the End.
        return List.of(overworld);
    }

    /** Player count. */
    public int m_7416_() {
        return playerList.m_11314_().size();
    }

    /** Max players. */
    public int m_7418_() {
        // Fixed at 20 here, while the real server asks its player list.
        return 20;
    }
}
