/*
 * Checks one vote among three fixed voters, started by Ann at epoch second 100: repeat votes and
 * abstentions, the summary text and the countdown.
 */
package com.ixletro.commonrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class ActiveVoteTest {
  private final UUID ann = UUID.randomUUID(), ben = UUID.randomUUID(), cid = UUID.randomUUID();

  private ActiveVote vote() {
    LinkedHashMap<UUID, String> voters = new LinkedHashMap<>();
    voters.put(ann, "Ann");
    voters.put(ben, "Ben");
    voters.put(cid, "Cid");
    return new ActiveVote("time set day", ann, "Ann", voters, Instant.ofEpochSecond(100));
  }

  @Test
  void repeatVoteReplacesTheEarlierOneAndClearsAnAbstention() {
    ActiveVote vote = vote();
    // Abstentions are marked before Ben votes, so the later check shows that his vote takes him
    // back out of them.
    vote.markAbstained();
    assertTrue(vote.vote(ben, true));
    assertTrue(vote.vote(ben, false));
    assertEquals(0, vote.yesVotes.size());
    assertTrue(vote.noVotes.contains(ben));
    assertFalse(vote.abstained.contains(ben));
    assertFalse(vote.vote(UUID.randomUUID(), true));
    // Only Ben has voted, leaving Ann and Cid.
    assertEquals(2, vote.notVoted());
  }

  @Test
  void summaryNamesVotersAndAbstentions() {
    ActiveVote vote = vote();
    vote.vote(cid, true);
    vote.vote(ann, false);
    vote.markAbstained();
    assertEquals("Command: /time set day\nInitiator: Ann\nYES votes (1): Cid\nNO votes (1): Ann\n"
        + "Abstained (1): Ben\nResult: FAILED", vote.summary(false));
  }

  @Test
  void secondsRemainingIsClampedAtZero() {
    ActiveVote vote = vote();
    // The vote ends at 100 + 60 = 160: at 130 that leaves 30; at 90, before the start, it gives
    // the full 60 rather than 70; at 200 it gives 0 rather than -40.
    assertEquals(30, vote.secondsRemaining(Instant.ofEpochSecond(130), 60));
    assertEquals(60, vote.secondsRemaining(Instant.ofEpochSecond(90), 60));
    assertEquals(0, vote.secondsRemaining(Instant.ofEpochSecond(200), 60));
  }
}
