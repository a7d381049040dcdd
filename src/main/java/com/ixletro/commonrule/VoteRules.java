/*
 * Holds validated pass/fail settings and applies them to a tally in passes.
 */
package com.ixletro.commonrule;

public record VoteRules(
    int minimumVotesRequired,
    double approvalThreshold,
    boolean requireMajorityParticipation,
    boolean countAbstentionsAsNo) {
  public VoteRules {
    if (minimumVotesRequired < 1)
      throw new IllegalArgumentException("minimumVotesRequired must be positive");
    if (approvalThreshold < 0 || approvalThreshold > 1)
      throw new IllegalArgumentException("approvalThreshold must be 0..1");
  }

  public boolean passes(int yes, int no, int abstained, int eligible) {
    int votes = yes + no;
    if (votes < minimumVotesRequired) return false;
    // Participation must exceed half: 2 votes out of 4 eligible gives exactly 0.5 and fails.
    if (requireMajorityParticipation && (double) votes / eligible <= 0.5) return false;
    int countedVotes = yes + no + (countAbstentionsAsNo ? abstained : 0);
    // For example, yes 3, no 1 and abstained 2 counted as no gives 3/6 = 0.5, which passes only if
    // approvalThreshold is at most 0.5.
    return countedVotes > 0 && (double) yes / countedVotes >= approvalThreshold;
  }
}
