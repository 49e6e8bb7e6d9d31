// Stand-in for the host (Minecraft's dedicated server), not the real thing: the start.
package net.minecraft.server;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.commands.CommandSourceStack;

public class Main {
    /**
     * Loads the mod class named on the command line and ticks 20 times a second. Console lines are
     * read from standard input and run on the tick thread; `stop`, or the end of input, stops it.
     */
    public static void main(String[] args) throws Exception {
        MinecraftServer server = new MinecraftServer(args[0]);
        CommandSourceStack console = server.createCommandSourceStack();
        Queue<String> lines = new ConcurrentLinkedQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    if (!line.isBlank()) lines.add(line.trim());
                }
            } catch (IOException e) {
                System.out.println("Console input failed: " + e);
            }
            lines.add("stop");
        }, "Server console handler");
        reader.setDaemon(true);
        reader.start();
        System.out.println("Done! Type a command, such as: fancyhooks reload, join <name>, weather rain, stop");
        while (server.isRunning()) {
            long next = System.nanoTime() + 50_000_000L;
            for (String line = lines.poll(); line != null && server.isRunning(); line = lines.poll()) {
                server.runCommand(console, line);
            }
            if (server.isRunning()) server.tick();
            Thread.sleep(Math.max(0L, (next - System.nanoTime()) / 1_000_000L));
        }
        System.exit(0);
    }
}
