/*
 * Checks when VoteRules passes a vote and which constructor values it refuses.
 */
package com.ixletro.commonrule;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VoteRulesTest {
  @Test
  void tooFewVotesFailEvenWhenAllApprove() {
    VoteRules rules = new VoteRules(3, 0.5, false, false);
    // 2 YES is below the minimum of 3, even at full approval.
    assertFalse(rules.passes(2, 0, 0, 2));
    assertTrue(rules.passes(3, 0, 0, 3));
  }

  @Test
  void participationMustExceedHalf() {
    VoteRules rules = new VoteRules(1, 0.5, true, false);
    // 5 of 10 voting is exactly half, which is not over it, while 6 of 10 is.
    assertFalse(rules.passes(5, 0, 5, 10));
    assertTrue(rules.passes(6, 0, 4, 10));
    assertTrue(new VoteRules(1, 0.5, false, false).passes(5, 0, 5, 10));
  }

  @Test
  void abstentionsWeighOnlyWhenCountedAsNo() {
    assertTrue(new VoteRules(1, 0.5, false, false).passes(2, 1, 3, 6));
    // 2 YES to 1 NO is 67%, but counting the 3 abstentions as NO makes it 2 of 6.
    assertFalse(new VoteRules(1, 0.5, false, true).passes(2, 1, 3, 6));
  }

  @Test
  void approvalThresholdIsInclusive() {
    VoteRules rules = new VoteRules(1, 0.75, false, false);
    // 3 of 4 is exactly 75% and passes, while 2 of 3 is 67% and fails.
    assertTrue(rules.passes(3, 1, 0, 4));
    assertFalse(rules.passes(2, 1, 0, 3));
  }

  @Test
  void constructorRefusesOutOfRangeValues() {
    assertThrows(IllegalArgumentException.class, () -> new VoteRules(0, 0.5, true, false));
    assertThrows(IllegalArgumentException.class, () -> new VoteRules(1, -0.1, true, false));
    assertThrows(IllegalArgumentException.class, () -> new VoteRules(1, 1.1, true, false));
  }
}
