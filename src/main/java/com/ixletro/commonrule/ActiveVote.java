/*
 * Tracks one vote on a command. The constructor copies the eligible voters, vote records each yes
 * or no ballot, and markAbstained puts every eligible voter without a ballot into the abstained
 * set. summary then renders the counts and names, so call markAbstained first or the abstained
 * line stays empty.
 */
package com.ixletro.commonrule;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

final class ActiveVote {
  final UUID id;
  final String command;
  final UUID initiatorId;
  final String initiatorName;
  final Instant startedAt;
  /**
   * Copied from the caller, so later changes to the passed map don't change who may vote; it also
   * maps ids to the names that summary prints.
   */
  final LinkedHashMap<UUID, String> eligibleVoters;
  final Set<UUID> yesVotes = new LinkedHashSet<>();
  final Set<UUID> noVotes = new LinkedHashSet<>();
  final Set<UUID> abstained = new LinkedHashSet<>();

  ActiveVote(
      String command,
      UUID initiatorId,
      String initiatorName,
      Map<UUID, String> eligibleVoters,
      Instant startedAt) {
    this.id = initiatorId;
    this.command = command;
    this.initiatorId = initiatorId;
    this.initiatorName = initiatorName;
    this.eligibleVoters = new LinkedHashMap<>(eligibleVoters);
    this.startedAt = startedAt;
  }

  boolean hasVoted(UUID id) {
    return yesVotes.contains(id) || noVotes.contains(id);
  }

  boolean vote(UUID id, boolean yes) {
    if (!eligibleVoters.containsKey(id)) return false;
    // Clearing all three sets first lets a voter change their ballot and keeps each id in at most
    // one set.
    yesVotes.remove(id);
    noVotes.remove(id);
    abstained.remove(id);
    (yes ? yesVotes : noVotes).add(id);
    return true;
  }

  void markAbstained() {
    eligibleVoters.keySet().stream().filter(id -> !hasVoted(id)).forEach(abstained::add);
  }

  boolean everyoneVoted() {
    // This holds only once every eligible voter has a ballot, because vote rejects ids outside
    // eligibleVoters.
    return yesVotes.size() + noVotes.size() == eligibleVoters.size();
  }

  int notVoted() {
    return eligibleVoters.size() - yesVotes.size() - noVotes.size();
  }

  int secondsRemaining(Instant now, int timeout) {
    // Clamped so a clock behind startedAt gives the full timeout. For example, with timeout 60, 10
    // s elapsed gives 50 and 70 s gives 0.
    long elapsed = Math.max(0, now.getEpochSecond() - startedAt.getEpochSecond());
    return Math.max(0, timeout - (int) elapsed);
  }

  String summary(boolean passed) {
    return "Command: /"
        + command
        + "\nInitiator: "
        + initiatorName
        + "\n"
        + names("YES votes", yesVotes)
        + "\n"
        + names("NO votes", noVotes)
        + "\n"
        + names("Abstained", abstained)
        + "\nResult: "
        + (passed ? "PASSED" : "FAILED");
  }

  private String names(String label, Set<UUID> ids) {
    return label
        + " ("
        + ids.size()
        + "): "
        + ids.stream().map(eligibleVoters::get).collect(Collectors.joining(", "));
  }
}
