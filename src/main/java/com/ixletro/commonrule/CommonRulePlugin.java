/*
 * Requires a community vote before configured privileged commands run. A lowest-priority command
 * listener cancels a matching command, checks it against the server's own command grammar, and
 * opens a vote among the players online at that moment. Votes are kept in activeVotes and cast
 * through /vote. A vote ends when every eligible player has voted or when the every-tick expiry
 * task finds no time left, and then conclude() announces the result, dispatches the command as the
 * initiator if it passed, and appends an audit entry. Settings come from config.yml through
 * loadSettings, and a chest-menu wizard can rewrite them the first time an op joins.
 */
package com.ixletro.commonrule;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.suggestion.Suggestion;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CommonRulePlugin extends JavaPlugin implements Listener, TabExecutor {
    /**
     * Formats the local wall-clock time to whole seconds for the header of each audit entry.
     */
    private static final DateTimeFormatter AUDIT_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Votes in progress, kept in insertion order so that status output, expiry checks and vote
     * lookup all walk them in the order they started. startVote and cancelVote look entries up by
     * the initiator's UUID, while entries are stored under vote.id.
     */
    private final LinkedHashMap<UUID, ActiveVote> activeVotes = new LinkedHashMap<>();
    /**
     * One attachment per player, holding the command permissions from grantCommandVisibility.
     * Keeping the attachment here lets a rejoin or a re-grant remove the old one instead of
     * stacking another on top.
     */
    private final Map<UUID, PermissionAttachment> commandPermissions = new HashMap<>();
    /**
     * Boss bars keyed by vote id. Entries exist only for votes started in BOSS_BAR mode, and
     * conclude or cancel removes the entry and hides the bar.
     */
    private final Map<UUID, BossBar> voteBossBars = new HashMap<>();
    /**
     * Players whose approved command is being dispatched right now. The command listener consumes
     * an entry to let exactly one command through without opening a new vote.
     */
    private final Set<UUID> executingApprovedCommand = new HashSet<>();

    /**
     * Stays empty until loadSettings runs, and holds normalized roots with no leading slash, no
     * namespace and in lower case.
     */
    private Set<String> opCommands = Set.of();
    private int voteTimeout, minimumVoters;
    private VoteRules rules;
    private boolean logVotes, operatorsBypassVoting;
    private VoteDisplayMode voteDisplayMode;
    private BukkitTask expiryTask;
    /**
     * Epoch second of the last boss-bar refresh. The starting value of -1 forces a refresh on the
     * first expiry tick.
     */
    private long lastGuiRefreshSecond = -1L;
    /**
     * The single op allowed to drive the setup menus. While this is set, no other joining op is
     * offered setup, and it is cleared when that op finishes, closes the menus or quits.
     */
    private UUID setupPlayer;
    /**
     * Unsaved setup choices per player. They survive switching between the two menus and are
     * dropped on quit, close or finish.
     */
    private final Map<UUID, SetupDraft> setupDrafts = new HashMap<>();
    /**
     * Inventory clicks and closes are recognised as setup menus only by comparing the view title
     * with these components.
     */
    private static final Component SETUP_TITLE = Component.text("CommonRule Setup");
    private static final Component CONFIG_TITLE = Component.text("CommonRule Configuration");

    /**
     * The BOSS_BAR mode also uses the action bar for short notices. The CHAT mode sends full
     * messages with clickable buttons instead.
     */
    private enum VoteDisplayMode { BOSS_BAR, CHAT }

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Settings must load before the grant loop below, because grantCommandVisibility reads
        // opCommands to decide which permissions to add.
        loadSettings();
        Objects.requireNonNull(getCommand("vote"), "vote command missing from plugin.yml").setExecutor(this);
        getServer().getPluginManager().registerEvents(this, this);
        // Covers players already online when the plugin is enabled, since they fire no join event.
        Bukkit.getOnlinePlayers().forEach(this::grantCommandVisibility);
        // Runs every tick after a one-tick delay, so a vote's expiry is noticed within about one
        // tick of its deadline.
        expiryTask = Bukkit.getScheduler().runTaskTimer(this, this::expireVotes, 1L, 1L);
        getLogger().info("Loaded " + opCommands.size() + " commands requiring votes");
    }

    @Override
    public void onDisable() {
        if (expiryTask != null) expiryTask.cancel();
        commandPermissions.values().forEach(PermissionAttachment::remove);
        commandPermissions.clear();
        voteBossBars.values().forEach(BossBar::removeAll);
        voteBossBars.clear();
        // Pending votes are dropped without being concluded, so none of them is executed or
        // audited on shutdown.
        activeVotes.clear();
    }

    private void loadSettings() {
        FileConfiguration c = getConfig();
        // Out-of-range values are clamped with a warning. For example, voteTimeout 5 becomes 10
        // and logs "voteTimeout must be 10-300; using 10".
        voteTimeout = bounded(c.getInt("voteTimeout", 30), 10, 300, "voteTimeout");
        minimumVoters = bounded(c.getInt("minimumVoters", 2), 1, 100, "minimumVoters");
        int minimumVotes = bounded(c.getInt("minimumVotesRequired", 2), 1, 100, "minimumVotesRequired");
        double threshold = c.getDouble("approvalThreshold", 0.50);
        // The threshold is a fraction of votes, not a percentage. Any value outside 0.0 to 1.0 is
        // replaced outright by 0.5 rather than clamped.
        if (threshold < 0.0 || threshold > 1.0) { getLogger().warning("approvalThreshold must be 0.0-1.0; using 0.5"); threshold = 0.5; }
        rules = new VoteRules(minimumVotes, threshold, c.getBoolean("requireMajorityParticipation", true), c.getBoolean("countAbstentionsAsNo", false));
        logVotes = c.getBoolean("logVotes", true);
        operatorsBypassVoting = c.getBoolean("operatorsBypassVoting", false);
        try {
            // The value is stripped and upper-cased before the enum lookup, so "chat " or
            // "boss_bar" are accepted. Any other text falls back to BOSS_BAR.
            voteDisplayMode = VoteDisplayMode.valueOf(c.getString("voteDisplayMode", "BOSS_BAR").strip().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            getLogger().warning("voteDisplayMode must be BOSS_BAR or CHAT; using BOSS_BAR");
            voteDisplayMode = VoteDisplayMode.BOSS_BAR;
        }
        // A LinkedHashSet removes duplicates left after normalization, such as "/op" and
        // "minecraft:op", while keeping the order from the config.
        LinkedHashSet<String> commands = new LinkedHashSet<>();
        for (String value : c.getStringList("opCommands")) {
            String normalized = normalizeRoot(value);
            if (!normalized.isBlank()) commands.add(normalized);
        }
        opCommands = Collections.unmodifiableSet(commands);
    }

    private int bounded(int value, int min, int max, String key) {
        // Returns the value unchanged when it lies within min to max inclusive. Only an
        // out-of-range value is clamped and logged.
        if (value >= min && value <= max) return value;
        int corrected = Math.clamp(value, min, max);
        getLogger().warning(key + " must be " + min + "-" + max + "; using " + corrected);
        return corrected;
    }


    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        grantCommandVisibility(event.getPlayer());
        // The setup wizard is offered only while setupComplete is false, only to an op, and only
        // when no other op has already claimed it.
        if (!getConfig().getBoolean("setupComplete", false) && setupPlayer == null && event.getPlayer().isOp()) {
            setupPlayer = event.getPlayer().getUniqueId();
            // Waits 20 ticks after the join. When the task runs, it checks again that the player
            // is still online and that setup was not finished in the meantime.
            Bukkit.getScheduler().runTaskLater(this, () -> {
                if (event.getPlayer().isOnline() && !getConfig().getBoolean("setupComplete", false)) openSetupWelcome(event.getPlayer());
            }, 20L);
        }
        // The client's command list is refreshed on the next tick, after the new permission
        // attachment is in place.
        Bukkit.getScheduler().runTask(this, event.getPlayer()::updateCommands);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Dropping the draft and attachment here keeps both maps limited to players who are
        // online.
        setupDrafts.remove(event.getPlayer().getUniqueId());
        PermissionAttachment attachment = commandPermissions.remove(event.getPlayer().getUniqueId());
        if (attachment != null) attachment.remove();
        // Frees the setup claim so the next op who joins can be offered setup, but only while
        // setup is still unfinished.
        if (event.getPlayer().getUniqueId().equals(setupPlayer) && !getConfig().getBoolean("setupComplete", false)) setupPlayer = null;
    }

    private void openSetupWelcome(Player player) {
        // A 27-slot chest. Slot 11 leads to the configuration menu, and slot 15 skips setup by
        // writing only setupComplete.
        Inventory inventory = Bukkit.createInventory(null, 27, SETUP_TITLE);
        inventory.setItem(11, setupItem(Material.CRAFTING_TABLE, "Configure CommonRule", "Open the guided server settings screen."));
        inventory.setItem(15, setupItem(Material.BARRIER, "Skip setup", "Keep the default configuration and finish setup."));
        player.openInventory(inventory);
    }

    private void openSetupConfig(Player player) {
        // Reuses an existing draft, so values edited earlier survive going Back and reopening the
        // menu. A new draft starts from the live settings.
        SetupDraft draft = setupDrafts.computeIfAbsent(player.getUniqueId(), ignored -> SetupDraft.from(this));
        Inventory inventory = Bukkit.createInventory(null, 54, CONFIG_TITLE);
        inventory.setItem(10, setupItem(Material.ENDER_EYE, "Vote display: " + draft.displayMode, "Click to switch between BOSS_BAR and CHAT."));
        // The label says "Ownerless mode" when operator bypass is off, which is the state where
        // ops must also go through votes.
        inventory.setItem(11, setupItem(Material.PLAYER_HEAD, draft.operatorBypass ? "Operator bypass: ON" : "Ownerless mode: ON", "Click to choose whether operators bypass votes."));
        inventory.setItem(12, setupItem(Material.CLOCK, "Vote timeout: " + draft.timeout + " seconds", "Click to cycle."));
        inventory.setItem(13, setupItem(Material.PLAYER_HEAD, "Minimum online players: " + draft.minimumVoters, "Click to cycle 1-10."));
        inventory.setItem(14, setupItem(Material.PAPER, "Minimum votes: " + draft.minimumVotes, "Click to cycle 1-10."));
        // Shows the fraction as a rounded percentage, so 0.67 displays as 67%.
        inventory.setItem(15, setupItem(Material.COMPARATOR, "Approval required: " + Math.round(draft.threshold * 100) + "%", "Click to cycle."));
        inventory.setItem(16, setupItem(Material.OAK_DOOR, "Majority participation: " + onOff(draft.majority), "Click to toggle."));
        inventory.setItem(19, setupItem(Material.GRAY_DYE, "Abstentions count as NO: " + onOff(draft.abstentionsAsNo), "Click to toggle."));
        inventory.setItem(45, setupItem(Material.ARROW, "Back", "Return without saving yet."));
        inventory.setItem(49, setupItem(Material.LIME_CONCRETE, "Save and finish", "Write these settings to config.yml."));
        player.openInventory(inventory);
    }

    private static String onOff(boolean value) { return value ? "ON" : "OFF"; }
    private static ItemStack setupItem(Material material, String name, String description) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text(name, NamedTextColor.GOLD));
        meta.lore(List.of(Component.text(description, NamedTextColor.GRAY)));
        item.setItemMeta(meta);
        return item;
    }

    @EventHandler
    public void onSetupClick(InventoryClickEvent event) {
        Component title = event.getView().title();
        if (!title.equals(SETUP_TITLE) && !title.equals(CONFIG_TITLE)) return;
        // Every click in either menu is cancelled, including clicks by other players, so the
        // display items can never be taken out.
        event.setCancelled(true);
        // A raw slot below 0 is a click outside the window. Players other than the claimed setup
        // op can look at the menus but cannot change anything.
        if (!(event.getWhoClicked() instanceof Player player) || event.getRawSlot() < 0 || !player.getUniqueId().equals(setupPlayer)) return;
        if (title.equals(SETUP_TITLE)) {
            if (event.getRawSlot() == 11) openSetupConfig(player);
            else if (event.getRawSlot() == 15) finishSetup(player, null);
            return;
        }
        // Normally the draft already exists from openSetupConfig. computeIfAbsent still covers a
        // missing draft by snapshotting the live settings again.
        SetupDraft draft = setupDrafts.computeIfAbsent(player.getUniqueId(), ignored -> SetupDraft.from(this));
        switch (event.getRawSlot()) {
            case 10 -> draft.displayMode = draft.displayMode.equals("BOSS_BAR") ? "CHAT" : "BOSS_BAR";
            case 11 -> draft.operatorBypass = !draft.operatorBypass;
            // Steps through 15, 30, 60, 90 and 120, wrapping to 15. A loaded value that is not in
            // the list, such as 45, also jumps to 15.
            case 12 -> draft.timeout = cycle(draft.timeout, new int[]{15, 30, 60, 90, 120});
            // Cycles through 1 to 10. For example, 3 becomes 4 and 10 wraps to 1, and a larger
            // configured value such as 50 becomes 50 % 10 + 1 = 1.
            case 13 -> draft.minimumVoters = draft.minimumVoters % 10 + 1;
            case 14 -> draft.minimumVotes = draft.minimumVotes % 10 + 1;
            case 15 -> draft.threshold = cycle(draft.threshold, new double[]{0.5, 0.6, 0.67, 0.75, 1.0});
            case 16 -> draft.majority = !draft.majority;
            case 19 -> draft.abstentionsAsNo = !draft.abstentionsAsNo;
            case 45 -> { openSetupWelcome(player); return; }
            case 49 -> { finishSetup(player, draft); return; }
            default -> { return; }
        }
        // The menu is rebuilt after every change so that each label shows the new draft value.
        openSetupConfig(player);
    }

    @EventHandler
    public void onSetupClose(InventoryCloseEvent event) {
        if (!event.getView().title().equals(SETUP_TITLE) && !event.getView().title().equals(CONFIG_TITLE)) return;
        // Only the claimed op's close matters, and only before setup has finished.
        if (event.getPlayer().getUniqueId().equals(setupPlayer) && !getConfig().getBoolean("setupComplete", false)) {
            // The check waits one tick because opening the other setup menu closes the current one
            // first. The claim and draft are released only if the player is not in a setup menu on
            // the next tick.
            Bukkit.getScheduler().runTask(this, () -> {
                if (!event.getPlayer().getOpenInventory().title().equals(SETUP_TITLE)
                    && !event.getPlayer().getOpenInventory().title().equals(CONFIG_TITLE)) {
                    setupDrafts.remove(event.getPlayer().getUniqueId());
                    setupPlayer = null;
                }
            });
        }
    }

    private void finishSetup(Player player, SetupDraft draft) {
        // A null draft means the welcome screen's skip button was used, so only the setupComplete
        // flag is written.
        if (draft != null) {
            getConfig().set("voteDisplayMode", draft.displayMode);
            getConfig().set("operatorsBypassVoting", draft.operatorBypass);
            getConfig().set("voteTimeout", draft.timeout);
            getConfig().set("minimumVoters", draft.minimumVoters);
            getConfig().set("minimumVotesRequired", draft.minimumVotes);
            getConfig().set("approvalThreshold", draft.threshold);
            getConfig().set("requireMajorityParticipation", draft.majority);
            getConfig().set("countAbstentionsAsNo", draft.abstentionsAsNo);
        }
        // The config is saved before it is reloaded, so the new values take effect immediately and
        // go through the same range checks as a normal load.
        getConfig().set("setupComplete", true);
        saveConfig();
        loadSettings();
        setupDrafts.remove(player.getUniqueId());
        setupPlayer = null;
        player.closeInventory();
        player.sendMessage(Component.text(draft == null ? "CommonRule setup skipped. Defaults are active." : "CommonRule setup saved. Your configuration is active now.", NamedTextColor.GREEN));
    }
    /**
     * Returns the element after current in values, wrapping at the end. A value not found in the
     * array returns the first element.
     */
    private static int cycle(int current, int[] values) { for (int i = 0; i < values.length; i++) if (values[i] == current) return values[(i + 1) % values.length]; return values[0]; }
    /**
     * The same as the int version, but a tolerance of 0.001 is used so that a stored 0.67 still
     * matches the array entry.
     */
    private static double cycle(double current, double[] values) { for (int i = 0; i < values.length; i++) if (Math.abs(values[i] - current) < 0.001) return values[(i + 1) % values.length]; return values[0]; }
    /**
     * A mutable copy of the settings edited by the setup menus. Nothing reaches the config until
     * finishSetup is called with this draft.
     */
    private static final class SetupDraft {
        String displayMode; boolean operatorBypass, majority, abstentionsAsNo; int timeout, minimumVoters, minimumVotes; double threshold;
        /**
         * Copies the current live settings, including the four rule values read from the loaded
         * rules, so a new draft reflects what is active.
         */
        static SetupDraft from(CommonRulePlugin plugin) { SetupDraft d = new SetupDraft(); d.displayMode = plugin.voteDisplayMode.name(); d.operatorBypass = plugin.operatorsBypassVoting; d.timeout = plugin.voteTimeout; d.minimumVoters = plugin.minimumVoters; d.minimumVotes = plugin.rules.minimumVotesRequired(); d.threshold = plugin.rules.approvalThreshold(); d.majority = plugin.rules.requireMajorityParticipation(); d.abstentionsAsNo = plugin.rules.countAbstentionsAsNo(); return d; }
    }

    private void grantCommandVisibility(Player player) {
        // Removes any earlier attachment first, so calling this again on the same player replaces
        // the grants instead of adding a second attachment.
        PermissionAttachment old = commandPermissions.remove(player.getUniqueId());
        if (old != null) old.remove();
        PermissionAttachment attachment = player.addAttachment(this);
        for (String command : opCommands) {
            // Both the vanilla and the Bukkit permission forms are granted for each configured
            // root. Actually running one of these commands by typing it is still held back by the
            // preprocess listener.
            attachment.setPermission("minecraft.command." + command, true);
            attachment.setPermission("bukkit.command." + command, true);
        }
        commandPermissions.put(player.getUniqueId(), attachment);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        // Leading spaces and one slash are removed. For example, "/minecraft:time set day" becomes
        // the line "minecraft:time set day" with the root "time".
        String commandLine = event.getMessage().stripLeading();
        if (commandLine.startsWith("/")) commandLine = commandLine.substring(1);
        String root = normalizeRoot(commandLine.split("\\s+", 2)[0]);
        // Returns early for any command that is not configured, for ops when operator bypass is
        // on, and for holders of commonrule.bypass. In all of these cases the command runs
        // normally.
        if (!opCommands.contains(root) || (operatorsBypassVoting && player.isOp()) || player.hasPermission("commonrule.bypass")) return;
        // The set entry is removed here, so it lets only one command through.
        if (executingApprovedCommand.remove(player.getUniqueId())) return;
        // The event is cancelled at lowest priority, before the command can run, and the text
        // after the slash becomes the vote's command.
        event.setCancelled(true);
        startVote(commandLine, player);
    }

    private static String normalizeRoot(String input) {
        // Strips spaces and any number of leading slashes, lower-cases the text, and drops the
        // namespace. For example, " //Minecraft:OP" becomes "op".
        String root = input.strip().toLowerCase(Locale.ROOT);
        while (root.startsWith("/")) root = root.substring(1);
        int colon = root.indexOf(':');
        return colon >= 0 ? root.substring(colon + 1) : root;
    }

    private void startVote(String commandLine, Player initiator) {
        // Each player may have only one vote in progress as initiator.
        if (activeVotes.containsKey(initiator.getUniqueId())) {
            initiator.sendMessage(Component.text("You already have an active vote. Please wait for it to complete.", NamedTextColor.RED));
            return;
        }
        // Validation runs before the player count check, so a malformed command is rejected even
        // when too few players are online.
        String validationError = validateCommand(commandLine, initiator);
        if (validationError != null) {
            getLogger().info("Rejected /" + commandLine + ": " + validationError);
            initiator.sendMessage(Component.text("Invalid command: ", NamedTextColor.RED).append(Component.text(validationError, NamedTextColor.GRAY)));
            initiator.playSound(initiator.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.7f, 1.0f);
            return;
        }
        var online = Bukkit.getOnlinePlayers();
        if (online.size() < minimumVoters) {
            initiator.sendMessage(Component.text("Not enough players online to vote. Minimum required: " + minimumVoters + ", Currently online: " + online.size(), NamedTextColor.RED));
            return;
        }

        // Eligible voters are a snapshot of the players online when the vote starts. Players who
        // join later cannot vote in it, and the initiator counts as a voter.
        LinkedHashMap<UUID, String> eligible = new LinkedHashMap<>();
        online.forEach(p -> eligible.put(p.getUniqueId(), p.getName()));
        ActiveVote vote = new ActiveVote(commandLine, initiator.getUniqueId(), initiator.getName(), eligible, Instant.now());
        activeVotes.put(vote.id, vote);
        // The bar is created only in BOSS_BAR mode and is shown to each eligible player who is
        // still online, then filled in once right away.
        if (voteDisplayMode == VoteDisplayMode.BOSS_BAR) {
            BossBar bossBar = Bukkit.createBossBar("", BarColor.YELLOW, BarStyle.SOLID);
            voteBossBars.put(vote.id, bossBar);
            for (UUID id : vote.eligibleVoters.keySet()) {
                Player player = Bukkit.getPlayer(id);
                if (player != null) bossBar.addPlayer(player);
            }
            updateBossBar(vote);
        }
        for (UUID id : vote.eligibleVoters.keySet()) {
            Player player = Bukkit.getPlayer(id);
            if (player == null) continue;
            if (voteDisplayMode == VoteDisplayMode.CHAT) sendChatVoteMenu(player, vote);
            else player.sendActionBar(Component.text("New vote: ", NamedTextColor.GOLD)
                .append(Component.text("/" + commandLine, NamedTextColor.YELLOW))
                .append(Component.text("  \u2022  /vote for buttons", NamedTextColor.GRAY)));
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BELL, 0.8f, 1.2f);
        }
        // Written last, after the vote is registered and announced.
        writeAudit("INITIATED", vote, false);
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // With no arguments, a player who can vote in some vote gets that vote's chat menu, and
        // everyone else gets the help text. Every branch returns true, so Bukkit never prints its
        // usage message.
        if (args.length == 0) {
            if (sender instanceof Player player && openApplicableVote(player)) return true;
            showHelp(sender);
            return true;
        }
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            case "yes" -> castVote(sender, true);
            case "no" -> castVote(sender, false);
            case "cancel" -> cancelVote(sender);
            // Short-circuits: a player who is eligible in a vote sees that vote's menu, and only
            // otherwise is the status list of every vote shown.
            case "status" -> sender instanceof Player player && openApplicableVote(player) || showStatus(sender);
            default -> { showHelp(sender); yield true; }
        };
    }

    private void showHelp(CommandSender sender) {
        sender.sendMessage(Component.newline()
            .append(Component.text("\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501 VOTING HELP \u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\n\n", NamedTextColor.GOLD))
            .append(Component.text("/vote yes", NamedTextColor.GREEN)).append(Component.text("      Approve the proposal\n", NamedTextColor.GRAY))
            .append(Component.text("/vote no", NamedTextColor.RED)).append(Component.text("       Reject the proposal\n", NamedTextColor.GRAY))
            .append(Component.text("/vote status", NamedTextColor.YELLOW)).append(Component.text("   View active proposals\n", NamedTextColor.GRAY))
            .append(Component.text("/vote cancel", NamedTextColor.RED)).append(Component.text("   Cancel the proposal you started\n\n", NamedTextColor.GRAY))
            .append(Component.text("Type a configured privileged command to propose it.\n", NamedTextColor.DARK_GRAY))
            .append(Component.text("\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\n", NamedTextColor.GOLD)));
    }

    private boolean cancelVote(CommandSender sender) {
        // Only the initiator's own vote can be cancelled. A console or other non-player sender
        // gets a refusal.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text("Only a player who started a vote can cancel it.", NamedTextColor.RED));
            return true;
        }
        ActiveVote vote = activeVotes.get(player.getUniqueId());
        if (vote == null) { player.sendMessage(Component.text("You do not have an active vote to cancel.", NamedTextColor.RED)); return true; }
        // The vote is removed before notifying anyone, so the expiry task cannot conclude it
        // afterwards. Cancelled votes are never executed.
        activeVotes.remove(vote.id);
        var bossBar = voteBossBars.remove(vote.id);
        if (bossBar != null) bossBar.removeAll();
        Component notice = Component.text("Vote cancelled by " + vote.initiatorName + ": ", NamedTextColor.RED)
            .append(Component.text("/" + vote.command, NamedTextColor.GRAY));
        for (UUID id : vote.eligibleVoters.keySet()) {
            Player voter = Bukkit.getPlayer(id);
            if (voter != null) { voter.sendMessage(notice); voter.playSound(voter.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.6f, 0.8f); }
        }
        writeAudit("CANCELLED", vote, false);
        return true;
    }

    private boolean castVote(CommandSender sender, boolean yes) {
        if (!(sender instanceof Player player)) return true;
        // Chooses among the votes this player is eligible in. Because false sorts before true, a
        // vote the player has not yet voted in is preferred over one they already voted in.
        ActiveVote vote = activeVotes.values().stream().filter(v -> v.eligibleVoters.containsKey(player.getUniqueId())).min(Comparator.comparing(v -> v.hasVoted(player.getUniqueId()))).orElse(null);
        if (vote == null) { player.sendMessage(Component.text("No active vote found.", NamedTextColor.RED)); return true; }
        // Read before the vote is recorded, so it tells whether this call replaces an earlier
        // choice.
        boolean changed = vote.hasVoted(player.getUniqueId());
        vote.vote(player.getUniqueId(), yes);
        player.sendMessage(Component.text(changed ? "You changed your vote to " : "You voted ", NamedTextColor.YELLOW)
            .append(Component.text(yes ? "YES" : "NO", yes ? NamedTextColor.GREEN : NamedTextColor.RED)));
        // The vote is removed from activeVotes before conclude, so the expiry task cannot conclude
        // it a second time.
        if (vote.everyoneVoted()) { activeVotes.remove(vote.id); conclude(vote); }
        else { updateBossBar(vote); if (voteDisplayMode == VoteDisplayMode.CHAT) broadcastChatStatus(vote); }
        return true;
    }

    private boolean showStatus(CommandSender sender) {
        // Lists every active vote, including ones the sender is not eligible in.
        if (activeVotes.isEmpty()) { sender.sendMessage(Component.text("No active votes.", NamedTextColor.GRAY)); return true; }
        for (ActiveVote vote : activeVotes.values()) {
            sender.sendMessage(Component.newline()
                .append(Component.text("\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501 VOTE STATUS \u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\n\n", NamedTextColor.GOLD))
                .append(Component.text("Command\n  ", NamedTextColor.YELLOW)).append(Component.text("/" + vote.command + "\n\n", NamedTextColor.RED))
                .append(counts(vote, "Waiting", vote.notVoted()))
                .append(Component.text("\n\nTime remaining: " + vote.secondsRemaining(Instant.now(), voteTimeout) + " seconds\n", NamedTextColor.GRAY))
                .append(Component.text("\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\n", NamedTextColor.GOLD)));
        }
        return true;
    }

    private Component counts(ActiveVote vote, String thirdLabel, int thirdCount) {
        return Component.text("YES: " + vote.yesVotes.size(), NamedTextColor.GREEN).append(Component.text(" | ", NamedTextColor.GRAY))
            .append(Component.text("NO: " + vote.noVotes.size(), NamedTextColor.RED))
            .append(Component.text(" | " + thirdLabel + ": " + thirdCount, NamedTextColor.DARK_GRAY));
    }

    /** Runs every tick; concludes expired votes and refreshes boss bars once per second. */
    private void expireVotes() {
        Instant now = Instant.now();
        var iterator = activeVotes.values().iterator();
        while (iterator.hasNext()) {
            ActiveVote vote = iterator.next();
            // Removing through the iterator lets expired votes be dropped while activeVotes is
            // still being walked. Remaining non-voters are marked as abstained before the result
            // is computed.
            if (vote.secondsRemaining(now, voteTimeout) == 0) {
                iterator.remove();
                vote.markAbstained();
                conclude(vote);
            }
        }
        // Boss bars are refreshed only when the epoch second changes, which is about once per
        // second, while expiry is still checked every tick.
        if (now.getEpochSecond() != lastGuiRefreshSecond) {
            lastGuiRefreshSecond = now.getEpochSecond();
            activeVotes.values().forEach(this::updateBossBar);
        }
    }

    private void conclude(ActiveVote vote) {
        // The outcome comes only from rules.passes, which is given the yes, no and abstained
        // counts and the number of eligible voters.
        boolean passed = rules.passes(vote.yesVotes.size(), vote.noVotes.size(), vote.abstained.size(), vote.eligibleVoters.size());
        var bossBar = voteBossBars.remove(vote.id);
        if (bossBar != null) bossBar.removeAll();
        int totalVotes = vote.yesVotes.size() + vote.noVotes.size();
        Component result = Component.newline()
            .append(Component.text("\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501 VOTE COMPLETE \u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\n\n", NamedTextColor.GOLD))
            .append(Component.text("Command\n  ", NamedTextColor.YELLOW)).append(Component.text("/" + vote.command + "\n\n", NamedTextColor.RED))
            .append(counts(vote, "Abstained", vote.abstained.size())).append(Component.text("\n\n"));
        // These reason lines are derived here from the rule settings. For example, with 6 eligible
        // voters and 3 votes cast, 3 / 6 = 0.5 is not above half, so a failed vote shows the
        // participation line. A failure for any other reason shows no reason line.
        if (!passed && totalVotes < rules.minimumVotesRequired())
            result = result.append(Component.text("Insufficient votes: " + totalVotes + "/" + rules.minimumVotesRequired() + " required\n", NamedTextColor.RED));
        else if (!passed && rules.requireMajorityParticipation() && (double) totalVotes / vote.eligibleVoters.size() <= 0.5)
            result = result.append(Component.text("Insufficient participation (>50% required)\n", NamedTextColor.RED));
        result = result
            .append(Component.text(passed ? "\u2713  VOTE PASSED" : "\u2717  VOTE FAILED", passed ? NamedTextColor.GREEN : NamedTextColor.RED))
            .append(Component.text("\n\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\n", NamedTextColor.GOLD));
        for (UUID id : vote.eligibleVoters.keySet()) {
            Player player = Bukkit.getPlayer(id);
            if (player == null) continue;
            player.sendMessage(result);
            Component resultNotice = Component.text(passed ? "\u2713 Vote passed: " : "\u2717 Vote failed: ", passed ? NamedTextColor.GREEN : NamedTextColor.RED)
                .append(Component.text("/" + vote.command, NamedTextColor.GRAY));
            if (voteDisplayMode == VoteDisplayMode.CHAT) player.sendMessage(Component.newline().append(resultNotice));
            else player.sendActionBar(resultNotice);
            player.playSound(player.getLocation(), passed ? Sound.ENTITY_PLAYER_LEVELUP : Sound.BLOCK_ANVIL_LAND, 0.7f, passed ? 1.25f : 0.8f);
        }
        // The command runs only after the result has been shown, and the audit entry is written
        // after the command has run.
        if (passed) execute(vote);
        writeAudit(passed ? "PASSED" : "FAILED", vote, passed);
    }

    private void execute(ActiveVote vote) {
        Player initiator = Bukkit.getPlayer(vote.initiatorId);
        // The command is dispatched only as the initiator. If the initiator is offline, a passed
        // vote is just logged and not run.
        if (initiator == null) { getLogger().warning("Vote passed, but initiator left; command was not executed: /" + vote.command); return; }
        try {
            // The marker is added before the dispatch and removed on both the normal path and the
            // exception path, so it never outlives this call.
            executingApprovedCommand.add(initiator.getUniqueId());
            boolean success = Bukkit.dispatchCommand(initiator, vote.command);
            executingApprovedCommand.remove(initiator.getUniqueId());
            // A success is announced to the whole server, while a failure is reported only to the
            // initiator.
            if (success) Bukkit.getServer().sendMessage(Component.text("Command executed successfully!", NamedTextColor.GREEN));
            else initiator.sendMessage(Component.text("Command returned no success value. Possible syntax or permission issue.", NamedTextColor.RED));
        } catch (RuntimeException ex) {
            executingApprovedCommand.remove(initiator.getUniqueId());
            initiator.sendMessage(Component.text("Error executing command: " + ex.getMessage(), NamedTextColor.RED));
            getLogger().log(Level.WARNING, "Approved command failed", ex);
        }
    }

    private void writeAudit(String status, ActiveVote vote, boolean passed) {
        if (!logVotes) return;
        // The audit goes to logs/audit.txt inside the first loaded world's folder, or inside the
        // plugin data folder when no world is loaded.
        World world = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().getFirst();
        Path log = (world == null ? getDataFolder().toPath() : world.getWorldFolder().toPath()).resolve("logs/audit.txt");
        String entry = "\n[" + AUDIT_TIME.format(LocalDateTime.now()) + "] Vote " + status + "\n"
            + vote.summary(passed) + "\n----------------------------------------\n";
        try {
            Files.createDirectories(log.getParent());
            // Each entry is appended in UTF-8. The file and its parent directories are created
            // when missing, and an I/O failure is only logged, so the vote flow continues.
            try (BufferedWriter writer = Files.newBufferedWriter(log, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                writer.write(entry);
            }
        } catch (IOException ex) {
            getLogger().log(Level.WARNING, "Could not write audit log " + log, ex);
        }
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // Only the first argument is completed, by prefix, so "s" offers "status".
        if (args.length != 1) return List.of();
        String prefix = args[0].toLowerCase(Locale.ROOT);
        return List.of("yes", "no", "status", "cancel").stream().filter(s -> s.startsWith(prefix)).toList();
    }

    private boolean openApplicableVote(Player player) {
        // Uses the same selection as castVote, so the menu shown is for the vote that /vote yes or
        // /vote no would act on.
        ActiveVote vote = activeVotes.values().stream()
            .filter(v -> v.eligibleVoters.containsKey(player.getUniqueId()))
            .min(Comparator.comparing(v -> v.hasVoted(player.getUniqueId()))).orElse(null);
        if (vote == null) return false;
        sendChatVoteMenu(player, vote);
        return true;
    }

    private void sendChatVoteMenu(Player player, ActiveVote vote) {
        // Clicking a button runs /vote yes or /vote no as the player, which goes back through
        // onCommand and castVote.
        Component yes = Component.text("[  YES  ]", NamedTextColor.GREEN)
            .clickEvent(ClickEvent.runCommand("/vote yes"))
            .hoverEvent(HoverEvent.showText(Component.text("Approve this command", NamedTextColor.GREEN)));
        Component no = Component.text("[  NO  ]", NamedTextColor.RED)
            .clickEvent(ClickEvent.runCommand("/vote no"))
            .hoverEvent(HoverEvent.showText(Component.text("Reject this command", NamedTextColor.RED)));
        // Shows the player's current choice in this vote, or that they have not voted yet.
        Component current = vote.yesVotes.contains(player.getUniqueId())
            ? Component.text("Your vote: YES", NamedTextColor.GREEN)
            : vote.noVotes.contains(player.getUniqueId())
                ? Component.text("Your vote: NO", NamedTextColor.RED)
                : Component.text("You have not voted", NamedTextColor.GRAY);
        player.sendMessage(Component.newline()
            .append(Component.text("\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501 COMMUNITY VOTE \u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\n\n", NamedTextColor.GOLD))
            .append(Component.text("Proposed by ", NamedTextColor.GRAY))
            .append(Component.text(vote.initiatorName + "\n", NamedTextColor.AQUA))
            .append(Component.text("/" + vote.command + "\n\n", NamedTextColor.YELLOW))
            .append(Component.text("YES " + vote.yesVotes.size(), NamedTextColor.GREEN))
            .append(Component.text("   \u2022   ", NamedTextColor.DARK_GRAY))
            .append(Component.text("NO " + vote.noVotes.size(), NamedTextColor.RED))
            .append(Component.text("   \u2022   ", NamedTextColor.DARK_GRAY))
            .append(Component.text("WAITING " + vote.notVoted() + "\n", NamedTextColor.GRAY))
            .append(Component.text(vote.secondsRemaining(Instant.now(), voteTimeout) + " seconds remaining\n\n", NamedTextColor.AQUA))
            .append(yes).append(Component.text("      ")).append(no)
            .append(Component.text("\n\n")).append(current)
            .append(Component.text("\n\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\n", NamedTextColor.GOLD)));
    }


    private void broadcastChatStatus(ActiveVote vote) {
        // Sent only in CHAT mode after a vote that does not end the poll, and only to eligible
        // players who are online.
        Component status = Component.text("Vote update: ", NamedTextColor.GOLD)
            .append(Component.text(vote.yesVotes.size() + " YES", NamedTextColor.GREEN))
            .append(Component.text("  \u2022  ", NamedTextColor.DARK_GRAY))
            .append(Component.text(vote.noVotes.size() + " NO", NamedTextColor.RED))
            .append(Component.text("  \u2022  /vote for buttons", NamedTextColor.GRAY));
        for (UUID id : vote.eligibleVoters.keySet()) {
            Player player = Bukkit.getPlayer(id);
            if (player != null) player.sendMessage(status);
        }
    }

    private void updateBossBar(ActiveVote vote) {
        BossBar bossBar = voteBossBars.get(vote.id);
        // Votes started in CHAT mode have no bar, so this returns without doing anything for them.
        if (bossBar == null) return;
        int remaining = vote.secondsRemaining(Instant.now(), voteTimeout);
        // Long commands are cut to 39 characters plus "..." so the displayed text never exceeds 42
        // characters.
        String command = vote.command.length() > 42 ? vote.command.substring(0, 39) + "..." : vote.command;
        // The title is a plain String, so the colours use legacy section-sign codes instead of
        // components.
        bossBar.setTitle("\u00a76Vote  \u00a7e/" + command + "\u00a78  \u2502  \u00a7aYES " + vote.yesVotes.size()
            + "\u00a78  \u2502  \u00a7cNO " + vote.noVotes.size() + "\u00a78  \u2502  \u00a7b" + remaining + "s"
            + "\u00a78  \u2502  \u00a7f/vote yes\u00a77 or \u00a7f/vote no");
        // The bar shows the fraction of time left. For example, 15 seconds left of a 30-second
        // timeout gives 0.5.
        bossBar.setProgress(Math.clamp((double) remaining / voteTimeout, 0.0, 1.0));
        // Green while YES leads, red while NO leads, and yellow on a tie.
        bossBar.setColor(vote.yesVotes.size() > vote.noVotes.size() ? BarColor.GREEN
            : vote.noVotes.size() > vote.yesVotes.size() ? BarColor.RED : BarColor.YELLOW);
    }

    private String validateCommand(String commandLine, Player player) {
        // The root may still carry a namespace here. The command map is checked with both the bare
        // name and the namespaced form, and either one is enough.
        String root = commandLine.strip().split("\\s+", 2)[0];
        String lookup = root.contains(":") ? root.substring(root.indexOf(':') + 1) : root;
        if (Bukkit.getCommandMap().getCommand(lookup) == null && Bukkit.getCommandMap().getCommand(root) == null)
            return "unknown command /" + root;
        try {
            // Reaches the server's internal player and command objects through reflection, because
            // the Bukkit API does not expose the dispatcher or the command source.
            Object handle = player.getClass().getMethod("getHandle").invoke(player);
            Object source = handle.getClass().getMethod("createCommandSourceStack").invoke(handle);
            // Parse with full permission so the grammar check is not limited by the player's own permissions.
            source = elevateCommandSource(source);

            Object craftServer = Bukkit.getServer();
            Object minecraftServer = craftServer.getClass().getMethod("getServer").invoke(craftServer);
            Object commands = minecraftServer.getClass().getMethod("getCommands").invoke(minecraftServer);
            @SuppressWarnings("unchecked")
            CommandDispatcher<Object> dispatcher = (CommandDispatcher<Object>) commands.getClass().getMethod("getDispatcher").invoke(commands);

            // CommandDispatcher parses the registered grammar without executing the command.
            ParseResults<Object> parsed = dispatcher.parse(commandLine, source);
            // Unread input means the grammar could not consume the whole line. The cursor marks
            // where parsing stopped; for example, a cursor of 5 on "time sett day" gives near
            // "sett day".
            if (parsed.getReader().canRead()) {
                int cursor = parsed.getReader().getCursor();
                String near = commandLine.substring(Math.min(cursor, commandLine.length()));
                String parserDetails = parsed.getExceptions().values().stream()
                    .map(error -> error.getRawMessage().getString())
                    .distinct()
                    .reduce((left, right) -> left + "; " + right)
                    .orElse("unexpected input");
                return "syntax error at character " + cursor + " near '" + near + "': " + parserDetails;
            }

            // The whole line was consumed but stopped on a node that has no command attached, so
            // arguments are missing.
            CommandContextBuilder<Object> finalContext = parsed.getContext().getLastChild();
            if (finalContext.getCommand() == null) {
                String parsedNodes = finalContext.getNodes().stream()
                    .map(node -> node.getNode().getName())
                    .reduce((left, right) -> left + " -> " + right)
                    .orElse("none");
                return "incomplete command or missing arguments (parsed path: " + parsedNodes + ")";
            }

            // Argument parsers such as minecraft:block_state defer many registry checks until
            // execution, so namespaced values are compared against the completion suggestions.
            return validateSuggestedValues(dispatcher, source, commandLine);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            // Any reflective or runtime failure rejects the proposal, so no vote starts for a
            // command that could not be checked.
            getLogger().log(Level.WARNING, "Could not validate command syntax: /" + commandLine, ex);
            return "the server could not validate this command; check the console";
        }
    }

    private String validateSuggestedValues(CommandDispatcher<Object> dispatcher, Object source, String commandLine) {
        // The first token, the command name, is skipped: the loop starts at the second token and
        // visits each space-separated token in turn.
        for (int start = nextToken(commandLine, 0); start >= 0; start = nextToken(commandLine, start)) {
            int end = commandLine.indexOf(' ', start);
            if (end < 0) end = commandLine.length();
            String entered = commandLine.substring(start, end);
            // Coordinates that start with ~ or ^, selectors and plain numbers are never registry
            // values, so they are not checked.
            if (entered.isBlank() || entered.startsWith("~") || entered.startsWith("^")
                    || entered.startsWith("@") || entered.matches("[-+]?\\d+(?:\\.\\d+)?"))
                continue;
            // Only tokens with a colon after their first character are treated as namespaced
            // values. A token such as "stone" or ":x" is not checked.
            if (entered.indexOf(':') < 1) continue;

            // Parses only the text before this token, then asks for the completions offered at
            // this token's start, which are the values the grammar would accept there.
            ParseResults<Object> prefix = dispatcher.parse(commandLine.substring(0, start), source);
            List<String> suggestions = dispatcher.getCompletionSuggestions(prefix, start).join()
                .getList().stream()
                .map(Suggestion::getText)
                .toList();
            // If none of the completions is namespaced, this argument is not taken from a
            // registry, so the token is accepted.
            boolean registrySuggestions = suggestions.stream().anyMatch(value -> value.indexOf(':') > 0);
            if (!registrySuggestions) continue;
            String normalizedEntered = normalizeResourceValue(entered);
            // Quotes and a leading "minecraft:" are ignored and case is ignored. For example,
            // "minecraft:diamond_swrod" fails because no suggestion normalizes to "diamond_swrod".
            boolean exactMatch = suggestions.stream()
                .map(CommonRulePlugin::normalizeResourceValue)
                .anyMatch(normalizedEntered::equalsIgnoreCase);
            if (!exactMatch) return "unknown value '" + entered + "'";
        }
        return null;
    }

    private static int nextToken(String commandLine, int previousStart) {
        // Finds the first space at or after previousStart and skips the run of spaces after it.
        // For example, on "give  @p x", 0 returns 6, 6 returns 9, and 9 returns -1.
        int previousEnd = commandLine.indexOf(' ', previousStart);
        if (previousEnd < 0) return -1;
        int next = previousEnd;
        while (next < commandLine.length() && commandLine.charAt(next) == ' ') next++;
        return next < commandLine.length() ? next : -1;
    }

    private static String normalizeResourceValue(String value) {
        // Removes every double quote and a single leading "minecraft:", so "minecraft:stone" and
        // "stone" compare equal.
        String plain = value.replace("\"", "");
        return plain.startsWith("minecraft:") ? plain.substring("minecraft:".length()) : plain;
    }

    private Object elevateCommandSource(Object source) throws ReflectiveOperationException {
        // The raised source is used only for parsing and suggestions. Approved commands run
        // through dispatchCommand as the initiator.
        try {
            return source.getClass().getMethod("withPermission", int.class).invoke(source, 4);
        } catch (NoSuchMethodException ignored) {
            // When the integer form is not present, the full permission set is loaded from the
            // server's own class loader, and two method names for applying it are tried in turn.
            ClassLoader loader = source.getClass().getClassLoader();
            Class<?> permissionSetClass = Class.forName("net.minecraft.server.permissions.PermissionSet",
                true, loader);
            Object allPermissions = permissionSetClass.getField("ALL_PERMISSIONS").get(null);
            try {
                return source.getClass().getMethod("withMaximumPermission", permissionSetClass)
                    .invoke(source, allPermissions);
            } catch (NoSuchMethodException ignoredAgain) {
                return source.getClass().getMethod("withPermission", permissionSetClass)
                    .invoke(source, allPermissions);
            }
        }
    }

}
