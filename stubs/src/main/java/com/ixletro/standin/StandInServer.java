// Stand-in server, the host program for the plug-in: not a Minecraft server. It loads a plug-in from its
// plugin.yml, sends it the players' events, ticks its scheduler, holds the game's command grammar and runs
// the commands it dispatches. A console on standard input plays the players; see README.md.
package com.ixletro.standin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, BukkitScheduler, CommandMap {
    /** What the game's commands run as; the plug-in raises its permission level by reflection. */
    public record SourceStack(CommandSender sender, int permissionLevel) {
        public SourceStack withPermission(int level) { return new SourceStack(sender, level); }
    }

    private record RegisteredListener(Listener listener, Method method, EventHandler info) {}

    private static final class Task implements BukkitTask {
        final Runnable runnable;
        final long period;
        long next;
        boolean cancelled;

        Task(Runnable runnable, long next, long period) {
            this.runnable = runnable;
            this.next = next;
            this.period = period;
        }

        @Override
        public void cancel() { cancelled = true; }
    }

    private final File folder;
    private final PrintStream out;
    private final Logger logger = Logger.getAnonymousLogger();
    private final StandInSender console = new StandInSender(this, "console", true);
    private final Map<UUID, StandInPlayer> players = new LinkedHashMap<>();
    private final List<String> operators = new ArrayList<>();
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();
    private final Map<String, PluginCommand> pluginCommands = new LinkedHashMap<>();
    private final CommandDispatcher<SourceStack> dispatcher = new CommandDispatcher<>();
    private final List<RegisteredListener> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final World world;
    private JavaPlugin plugin;
    private long tick;

    /** A server in the given folder; everything it prints goes to out. */
    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        this.world = () -> new File(folder, "world");
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print(record.getMessage() + (record.getThrown() == null ? "" : " (" + record.getThrown() + ")"));
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
        registerGameCommands();
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), System.out);
        server.load(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, StandInServer.class.getClassLoader()));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add);
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            for (String line = lines.poll(); line != null; line = lines.poll()) {
                try {
                    if (!server.run(line)) return;
                } catch (RuntimeException ex) {
                    server.print("could not run that line: " + ex);
                }
            }
            server.tick();
            Thread.sleep(50);
        }
    }

    /** Reads plugin.yml from the loader, creates its main class, and enables it. */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        if (description.get("commands") instanceof Map<?, ?> commands)
            commands.keySet().forEach(command -> pluginCommands.put(command.toString(), new PluginCommand(command.toString())));
        if (description.get("permissions") instanceof Map<?, ?> permissions)
            permissions.forEach((node, permission) -> permissionDefaults.put(node.toString(),
                permission instanceof Map<?, ?> map ? String.valueOf(map.get("default")) : "op"));
        plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name), pluginCommands);
        plugin.onEnable();
        return plugin;
    }

    /** Runs one console line; false once the server has stopped. */
    public boolean run(String line) throws InterruptedException {
        print("> " + line);
        line = line.stripLeading();
        String[] words = line.split(" ");
        switch (words[0]) {
            case "join" -> {
                StandInPlayer joined = new StandInPlayer(this, words[1], UUID.randomUUID());
                joined.op = operators.contains(words[1]);
                players.put(joined.getUniqueId(), joined);
                callEvent(new PlayerJoinEvent(joined));
            }
            case "quit" -> {
                callEvent(new PlayerQuitEvent(player(words[1])));
                players.remove(player(words[1]).getUniqueId()).online = false;
            }
            case "op" -> {
                operators.add(words[1]);
                if (player(words[1]) != null) player(words[1]).op = true;
            }
            case "perm" -> player(words[1]).addAttachment(null).setPermission(words[2], true);
            case "click" -> callEvent(new InventoryClickEvent(player(words[1]).getOpenInventory(), player(words[1]), Integer.parseInt(words[2])));
            case "close" -> player(words[1]).closeInventory();
            case "wait" -> {
                for (int i = 0; i < Double.parseDouble(words[1]) * 20; i++) {
                    tick();
                    Thread.sleep(50);
                }
            }
            case "stop" -> {
                plugin.onDisable();
                return false;
            }
            default -> {
                StandInPlayer player = player(words[0]);
                String rest = line.substring(words[0].length()).stripLeading();
                if (line.startsWith("/")) dispatchCommand(console, line.substring(1));
                else if (player != null && rest.startsWith("/")) chat(player, rest);
                else if (player != null && rest.startsWith("tab /"))
                    print("[" + player.getName() + " completions] " + String.join(", ", complete(player, rest.substring(5))));
                else print("unknown line; see README.md");
            }
        }
        return true;
    }

    private void chat(StandInPlayer player, String message) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, message);
        callEvent(event);
        if (!event.isCancelled()) dispatchCommand(player, event.getMessage().substring(1));
    }

    private List<String> complete(StandInPlayer player, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        Command command = getCommand(words[0]);
        return command == null ? List.of() : command.tabComplete(player, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private StandInPlayer player(String name) {
        return players.values().stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }

    /** One tick: runs each task that is due. */
    public void tick() {
        tick++;
        for (Task task : List.copyOf(tasks)) {
            if (task.cancelled || task.next > tick) continue;
            if (task.period > 0) task.next += task.period;
            else task.cancelled = true;
            try {
                task.runnable.run();
            } catch (RuntimeException ex) {
                logger.log(Level.WARNING, "A task failed", ex);
            }
        }
        tasks.removeIf(task -> task.cancelled);
    }

    void print(String line) { out.println(line); }

    static String plain(Component component) { return PlainTextComponentSerializer.plainText().serialize(component); }

    String permissionDefault(String node) { return permissionDefaults.getOrDefault(node, "op"); }

    // Looked up by the plug-in by reflection, where a real server has its inner server and command list.
    public StandInServer getServer() { return this; }

    public StandInServer getCommands() { return this; }

    public CommandDispatcher<SourceStack> getDispatcher() { return dispatcher; }

    @Override
    public Iterable<? extends Audience> audiences() {
        return Stream.concat(Stream.of(console), players.values().stream()).toList();
    }

    @Override
    public Logger getLogger() { return logger; }

    @Override
    public PluginManager getPluginManager() { return this; }

    @Override
    public Collection<StandInPlayer> getOnlinePlayers() { return List.copyOf(players.values()); }

    @Override
    public Player getPlayer(UUID id) { return players.get(id); }

    @Override
    public BukkitScheduler getScheduler() { return this; }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        // The holder is ignored and any size is accepted, while Bukkit throws
        // IllegalArgumentException when the size is not a multiple of 9.
        return new StandInInventory(title, size);
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        Command command = getCommand(words[0]);
        if (command != null) return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        sender.sendMessage(Component.text("Unknown command: /" + words[0], NamedTextColor.RED));
        return false;
    }

    @Override
    public List<World> getWorlds() { return List.of(world); }

    @Override
    public CommandMap getCommandMap() { return this; }

    @Override
    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        // Style and flags are dropped in this stub, while Bukkit's bar keeps them and reports them
        // back.
        return new StandInBossBar(this, title, color);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned and the plug-in is not checked. Bukkit also takes the
        // listener class's non-public handlers, and it throws if the plug-in is not enabled.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info != null && method.getParameterCount() == 1) handlers.add(new RegisteredListener(listener, method, info));
        }
    }

    /** Calls the handlers from LOWEST to MONITOR, passing over ignoreCancelled ones once the event is cancelled. */
    @Override
    public void callEvent(Event event) {
        for (EventPriority priority : EventPriority.values()) {
            for (RegisteredListener handler : handlers) {
                if (handler.info().priority() != priority || !handler.method().getParameterTypes()[0].isInstance(event)) continue;
                if (handler.info().ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) continue;
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (InvocationTargetException ex) {
                    logger.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to " + handler.method().getName(), ex.getCause());
                } catch (IllegalAccessException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) { return runTaskLater(plugin, task, 1); }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return runTaskTimer(plugin, task, delay, 0); }

    /** A period of 0 runs the task once. */
    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // The plug-in argument is ignored here and null works, while Bukkit throws when it is null
        // or not enabled.
        Task scheduled = new Task(task, tick + Math.max(1, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    /** The plug-ins' commands, and the game's by the name of their root in the grammar. */
    @Override
    public Command getCommand(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        key = key.substring(key.indexOf(':') + 1);
        if (pluginCommands.containsKey(key)) return pluginCommands.get(key);
        for (CommandNode<SourceStack> node : dispatcher.getRoot().getChildren())
            if (node.getName().equals(key)) return new GameCommand(key);
        return null;
    }

    /** A game command: needs minecraft.command.NAME, then runs through the dispatcher. */
    private final class GameCommand extends Command {
        GameCommand(String name) { super(name); }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            if (!sender.hasPermission("minecraft.command." + getName())) {
                sender.sendMessage(Component.text("You do not have permission to use /" + getName(), NamedTextColor.RED));
                return false;
            }
            try {
                String line = getName() + (args.length == 0 ? "" : " " + String.join(" ", args));
                dispatcher.execute(dispatcher.parse(line, source(sender)));
                return true;
            } catch (CommandSyntaxException ex) {
                sender.sendMessage(Component.text(ex.getMessage(), NamedTextColor.RED));
                return false;
            }
        }
    }

    static SourceStack source(CommandSender sender) { return new SourceStack(sender, sender.isOp() ? 4 : 0); }

    private void registerGameCommands() {
        com.mojang.brigadier.Command<SourceStack> ran = context -> {
            context.getSource().sender().sendMessage(Component.text("Ran /" + context.getInput()));
            return 1;
        };
        ArgumentType<Integer> integer = StringReader::readInt;
        ArgumentType<String> player = new ArgumentType<>() {
            @Override
            public String parse(StringReader reader) throws CommandSyntaxException {
                String name = reader.readUnquotedString();
                if (name.isEmpty()) throw new CommandSyntaxException(() -> "Expected a player name");
                return name;
            }

            @Override
            public Collection<String> getExamples() { return players.values().stream().map(StandInPlayer::getName).toList(); }
        };
        ArgumentType<String> item = new ArgumentType<>() {
            @Override
            public String parse(StringReader reader) throws CommandSyntaxException {
                String id = reader.readUnquotedString();
                if (!id.matches("([a-z0-9_.-]+:)?[a-z0-9_./-]+")) throw new CommandSyntaxException(() -> "Invalid item id '" + id + "'");
                return id;
            }

            @Override
            public Collection<String> getExamples() {
                return Arrays.stream(Material.values()).map(material -> "minecraft:" + material.name().toLowerCase(Locale.ROOT)).toList();
            }
        };
        CommandNode<SourceStack> root = dispatcher.getRoot();
        root.addChild(literal("time", null,
            literal("set", null, literal("day", ran), literal("noon", ran), literal("night", ran), literal("midnight", ran),
                argument("time", integer, ran)),
            literal("add", null, argument("time", integer, ran))));
        CommandNode<SourceStack> weather = literal("weather", null);
        for (String type : List.of("clear", "rain", "thunder")) weather.addChild(literal(type, ran, argument("duration", integer, ran)));
        CommandNode<SourceStack> difficulty = literal("difficulty", null);
        for (String level : List.of("peaceful", "easy", "normal", "hard")) difficulty.addChild(literal(level, ran));
        CommandNode<SourceStack> gamemode = literal("gamemode", null);
        for (String mode : List.of("survival", "creative", "adventure", "spectator")) gamemode.addChild(literal(mode, ran, argument("target", player, ran)));
        root.addChild(weather);
        root.addChild(difficulty);
        root.addChild(gamemode);
        root.addChild(literal("give", null, argument("targets", player, null, argument("item", item, ran, argument("count", integer, ran)))));
    }

    @SafeVarargs
    private static CommandNode<SourceStack> literal(String name, com.mojang.brigadier.Command<SourceStack> command, CommandNode<SourceStack>... children) {
        return withChildren(new LiteralCommandNode<>(name, command), children);
    }

    @SafeVarargs
    private static <T> CommandNode<SourceStack> argument(String name, ArgumentType<T> type, com.mojang.brigadier.Command<SourceStack> command,
            CommandNode<SourceStack>... children) {
        return withChildren(new ArgumentCommandNode<>(name, type, command), children);
    }

    private static CommandNode<SourceStack> withChildren(CommandNode<SourceStack> node, CommandNode<SourceStack>[] children) {
        for (CommandNode<SourceStack> child : children) node.addChild(child);
        return node;
    }
}
