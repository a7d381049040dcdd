/*
 * Drives the plug-in end to end through StandInServer, as its console would, and checks the
 * printed lines and the files it writes. start must come first, because it sets the folder that
 * file reads and the server that run drives. The shared output buffer is reset by both start and
 * run, so each returns only its own text.
 */
package com.ixletro.commonrule;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixletro.standin.StandInServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job of the plug-in, driven through the stand-in server as its console would. */
class CommonRulePluginTest {
    @TempDir
    Path dir;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private Path folder;
    private StandInServer server;

    /** Starts a server in a folder of its own; settings, when given, are added to the default config.yml. */
    private String start(String name, String... settings) throws Exception {
        folder = dir.resolve(name);
        // With no settings nothing is written and the plug-in makes its own config. With some, the
        // packaged config.yml is copied and the lines are appended after it, and the voteTimeout:
        // 500 case shows that the appended value is the one read.
        if (settings.length > 0) {
            Path config = folder.resolve("plugins/CommonRule/config.yml");
            Files.createDirectories(config.getParent());
            try (InputStream in = getClass().getResourceAsStream("/config.yml")) { Files.write(config, in.readAllBytes()); }
            Files.writeString(config, String.join("\n", settings) + "\n", StandardOpenOption.APPEND);
        }
        output.reset();
        // The stream is autoflushing and UTF-8, so characters such as ━ and ✓ in the plug-in's
        // messages read back intact.
        server = new StandInServer(folder.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
        server.load(getClass().getClassLoader());
        return output.toString(StandardCharsets.UTF_8);
    }

    private String run(String... lines) throws Exception {
        output.reset();
        // Lines run back to back with no tick between them, so a task the plug-in schedules for a
        // later tick runs only on a wait line.
        for (String line : lines) server.run(line);
        return output.toString(StandardCharsets.UTF_8);
    }

    private String file(String path) throws Exception {
        return Files.readString(folder.resolve(path));
    }

    @Test
    void enableWritesConfigLoadsSettingsAndRegistersVote() throws Exception {
        // The startup log counts the voted commands of the default config, which is also written
        // to disk.
        assertTrue(start("plain").contains("[CommonRule] INFO: Loaded 5 commands requiring votes"));
        assertTrue(file("plugins/CommonRule/config.yml").contains("voteTimeout: 30"));
        assertTrue(run("/vote").contains("VOTING HELP"));
        // 500 is above the 10-300 range, so the upper bound is used rather than the default.
        assertTrue(start("corrected", "voteTimeout: 500").contains("[CommonRule] WARNING: voteTimeout must be 10-300; using 300"));
        assertTrue(run("join A", "join B", "A /time set day", "stop").contains("[boss bar removed]"));
    }

    @Test
    void setupScreensWriteConfigForTheFirstOperator() throws Exception {
        start("configured");
        // B joined before any operator existed, and A is made op before joining, so the setup
        // screen opens for A only after just over a second.
        assertTrue(run("join B", "op A", "join A", "wait 1.1").contains("[A opens] CommonRule Setup"));
        assertFalse(run("click B 11").contains("opens"));
        assertTrue(run("click A 11").contains("[A opens] CommonRule Configuration"));
        String clicked = run("click A 10", "click A 11", "click A 12", "click A 13", "click A 14", "click A 15", "click A 16", "click A 19");
        // Each value must show after the eight clicks, and the assertion message names the one
        // that is missing.
        for (String shown : new String[] {"Vote display: CHAT", "Operator bypass: ON", "Vote timeout: 60 seconds", "Minimum online players: 3",
                "Minimum votes: 3", "Approval required: 60%", "Majority participation: OFF", "Abstentions count as NO: ON"})
            assertTrue(clicked.contains(shown), shown);
        // Slot 45 returns to the setup screen, and slot 11 then reopens the configuration with the
        // changed values kept.
        assertTrue(run("click A 45").contains("[A opens] CommonRule Setup"));
        assertTrue(run("click A 11").contains("Minimum votes: 3"));
        // Slot 49 saves, and the 60% approval is written as 0.6.
        assertTrue(run("click A 49").contains("[A] CommonRule setup saved."));
        String config = file("plugins/CommonRule/config.yml");
        assertTrue(config.contains("setupComplete: true") && config.contains("voteDisplayMode: CHAT") && config.contains("approvalThreshold: 0.6"));
        // With two players online, the saved minimum of 3 refuses B's proposal.
        assertTrue(run("B /time set day").contains("Minimum required: 3"));

        start("skipped");
        // A closes the setup screen without choosing, so C, the next operator to join, is offered
        // it.
        run("op A", "op C", "join A", "wait 1.1", "close A", "wait 0.1", "join C");
        assertTrue(run("wait 1.1").contains("[C opens] CommonRule Setup"));
        // On the setup screen slot 15 skips, and setup is still marked complete.
        assertTrue(run("click C 15").contains("[C] CommonRule setup skipped. Defaults are active."));
        assertTrue(file("plugins/CommonRule/config.yml").contains("setupComplete: true"));
    }

    @Test
    void proposingStartsAVoteOrSaysWhyNot() throws Exception {
        // opCommands makes time, give and fly the voted commands, and fly has no node in
        // StandInServer's grammar.
        start("proposing", "setupComplete: true", "opCommands: [time, give, fly]");
        assertTrue(run("join A", "A /time set day").contains("Not enough players online to vote. Minimum required: 2, Currently online: 1"));
        run("join B");
        assertTrue(run("A /fly").contains("Invalid command: unknown command /fly"));
        // In 'time set abc' the 'a' is at index 9, and StandInServer's integer argument fails
        // there with 'Expected integer'.
        assertTrue(run("A /time set abc").contains("syntax error at character 9 near 'abc'") && output.toString().contains("Expected integer"));
        assertTrue(run("A /time set").contains("incomplete command or missing arguments (parsed path: time -> set)"));
        assertTrue(run("A /give B minecraft:no_such_item").contains("unknown value 'minecraft:no_such_item'"));
        // wait 0.1 gives two ticks, and the boss bar prints on the tick after its title is set.
        String started = run("A /time set day", "wait 0.1");
        assertTrue(started.contains("[B action bar] New vote: /time set day") && started.contains("[boss bar: A, B] Vote  /time set day"));
        assertFalse(started.contains("Ran /time"));
        assertTrue(file("world/logs/audit.txt").contains("Vote INITIATED\nCommand: /time set day"));
        assertTrue(run("A /give B minecraft:paper").contains("You already have an active vote."));
    }

    @Test
    void votingConcludesWhenEveryoneHasVoted() throws Exception {
        // With a minimum of 3 votes, all three players must vote for the command to pass.
        start("voting", "setupComplete: true", "voteDisplayMode: CHAT", "minimumVotesRequired: 3");
        assertTrue(run("join A", "join B", "join C", "A /time set day").contains("[C] \n━━━━━━━━━━ COMMUNITY VOTE"));
        assertTrue(run("B /vote yes").contains("[B] You voted YES") && output.toString().contains("Vote update: 1 YES"));
        assertTrue(run("B /vote no").contains("[B] You changed your vote to NO"));
        // A and C bring it to 2 YES to 1 NO with everyone voted, so it ends at once and runs as A.
        String passed = run("A /vote yes", "C /vote yes");
        assertTrue(passed.contains("✓  VOTE PASSED") && passed.contains("[A] Ran /time set day") && passed.contains("Command executed successfully!"));
        assertTrue(file("world/logs/audit.txt").contains("Vote PASSED\nCommand: /time set day\nInitiator: A\nYES votes (2): A, C\nNO votes (1): B"));

        // With C gone only two votes can be cast, short of the 3 required, so it fails even with
        // both voting YES.
        String failed = run("quit C", "A /weather rain", "A /vote yes", "B /vote yes");
        assertTrue(failed.contains("[B] \n━━━━━━━━━━ VOTE COMPLETE") && failed.contains("Insufficient votes: 2/3 required") && failed.contains("VOTE FAILED"));
        assertFalse(failed.contains("Ran /weather"));
        assertTrue(file("world/logs/audit.txt").contains("Vote FAILED\nCommand: /weather rain"));

        // Two votes are open at once, one per player, and these four NO votes end both.
        String both = run("A /time set night", "B /weather clear", "A /vote no", "A /vote no", "B /vote no", "B /vote no");
        assertTrue(both.contains("Vote failed: /time set night") && both.contains("Vote failed: /weather clear"));
    }

    @Test
    void silentPlayersAbstainAtTheTimeout() throws Exception {
        start("timeout", "setupComplete: true", "voteTimeout: 10");
        run("join A", "join B", "join C", "A /time set day", "A /vote yes", "B /vote yes");
        assertFalse(run("wait 8").contains("Vote passed"));
        // The 8 s wait is 160 ticks, short of the 10 s timeout. The next 3 s pass it, so silent C
        // counts as abstained and 2 YES to 0 NO passes.
        String concluded = run("wait 3");
        assertTrue(concluded.contains("YES: 2 | NO: 0 | Abstained: 1") && concluded.contains("[A] Ran /time set day"));
        assertTrue(file("world/logs/audit.txt").contains("Abstained (1): C"));
    }

    @Test
    void onlyTheInitiatorCancels() throws Exception {
        start("cancel", "setupComplete: true");
        run("join A", "join B", "A /time set day");
        // Only the initiator can cancel: B started nothing, and the console is not a player.
        assertTrue(run("B /vote cancel").contains("[B] You do not have an active vote to cancel."));
        assertTrue(run("/vote cancel").contains("[console] Only a player who started a vote can cancel it."));
        assertTrue(run("A /vote cancel").contains("[B] Vote cancelled by A: /time set day"));
        assertTrue(file("world/logs/audit.txt").contains("Vote CANCELLED"));
        assertTrue(run("/vote status").contains("No active votes."));
    }

    @Test
    void statusShowsTheMenuToVotersAndTheStatusToOthers() throws Exception {
        start("status", "setupComplete: true");
        run("join A", "join B");
        assertTrue(run("A /vote status").contains("[A] No active votes."));
        assertTrue(run("A /vote").contains("VOTING HELP"));
        run("A /time set day");
        // A voter who has not voted sees the voting screen from both /vote and /vote status, and
        // an unknown word gives help.
        assertTrue(run("B /vote").contains("COMMUNITY VOTE") && run("B /vote status").contains("COMMUNITY VOTE"));
        assertTrue(run("B /vote maybe").contains("VOTING HELP"));
        // C joined after the vote began, so C gets the plain status, and Waiting: 2 counts only A
        // and B.
        assertTrue(run("join C", "C /vote status").contains("VOTE STATUS ━━━━━━━━━━\n\nCommand\n  /time set day\n\nYES: 0 | NO: 0 | Waiting: 2"));
        assertTrue(run("/vote status").contains("[console] \n━━━━━━━━━━ VOTE STATUS"));
        // Once B's vote on the time vote is cast, /vote shows the weather vote, still at YES 0.
        assertTrue(run("B /weather rain", "B /vote yes", "B /vote").contains("/weather rain\n\nYES 0"));
    }

    @Test
    void voteCompletesItsWords() throws Exception {
        start("tab", "setupComplete: true");
        run("join A");
        assertTrue(run("A tab /vote s").contains("[A completions] status\n"));
        // The trailing space makes an empty last word, which all four subcommands match, and after
        // yes no more words are offered.
        assertTrue(run("A tab /vote ").contains("[A completions] yes, no, status, cancel"));
        assertTrue(run("A tab /vote yes ").contains("[A completions] \n"));
    }

    @Test
    void bypassRunsCommandsAtOnce() throws Exception {
        // Ops skip voting under operatorsBypassVoting, and the commonrule.bypass permission lets
        // non-op B skip it too.
        start("bypass", "setupComplete: true", "operatorsBypassVoting: true");
        run("join A", "join B", "op A", "perm B commonrule.bypass");
        assertTrue(run("A /time set day").contains("[A] Ran /time set day"));
        assertTrue(run("B /weather rain").contains("[B] Ran /weather rain"));
        assertFalse(output.toString().contains("New vote"));

        start("no-bypass", "setupComplete: true");
        String proposed = run("join A", "join B", "op A", "A /time set day");
        assertTrue(proposed.contains("New vote: /time set day") && !proposed.contains("Ran /time"));
    }
}
