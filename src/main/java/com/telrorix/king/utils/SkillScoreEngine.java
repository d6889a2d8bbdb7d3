package com.telrorix.king.utils;

/**
 * Pure scoring logic: roll handling, bank decision and ELO rating delta.
 */
public final class SkillScoreEngine {

    private SkillScoreEngine() { }

    /** Result of caller's roll. */
    public static class RollOutcome {
        public final int newTurnScore;     // updated running turn score
        public final boolean turnEnded;    // true if a "1" wiped the turn
        public final boolean wipedTurnScore;

        public RollOutcome(int newTurnScore, boolean turnEnded, boolean wipedTurnScore) {
            this.newTurnScore = newTurnScore;
            this.turnEnded = turnEnded;
            this.wipedTurnScore = wipedTurnScore;
        }
    }

    /**
     * Apply a die roll to the caller's running turn score. A 1 wipes the turn score
     * and ends the turn.
     *
     * @param rollFace            face value 1..6
     * @param callerTurnScore     current accumulated score since the last bank
     * @return outcome describing the new state
     */
    public static RollOutcome applyRoll(int rollFace, int callerTurnScore) {
        // Only a 1 ends the turn. Any other face is added without a range check, so callers must
        // pass 1..6.
        if (rollFace == 1) {
            return new RollOutcome(0, true, true);
        }
        return new RollOutcome(callerTurnScore + rollFace, false, false);
    }

    /**
     * Decide if a rational dice-king player should bank their score rather than keep rolling.
     *
     * <p>Rules:
     * <ol>
     *   <li>If banking would put the caller AT or ABOVE {@code maxScore}, bank.</li>
     *   <li>The bank threshold is the smaller of 25 and the points still needed; if the
     *       leader is ahead by 20 or more, it is raised to at least 30.</li>
     *   <li>If the caller's turn score is at or above the bank threshold, bank.</li>
     *   <li>Otherwise keep rolling.</li>
     * </ol>
     *
     * @return true if the agent should bank this turn
     */
    public static boolean shouldBank(int callerTurnScore, int callerTotal, int leaderTotal,
                                      int maxScore) {
        // The threshold is worked out before the win check, but the win check still takes
        // priority. At 90 of 100 the threshold is 10. At 40 with the leader on 60 or more, it
        // rises from 25 to 30.
        int bankThr = Math.min(25, maxScore - callerTotal);
        if (leaderTotal - callerTotal >= 20) bankThr = Math.max(bankThr, 30);
        if (callerTotal + callerTurnScore >= maxScore) return true;
        return callerTurnScore >= bankThr;
    }

    /**
     * Standard ELO update (K=32). Returns the integer rating delta for the caller.
     */
    public static int eloDelta(int callerRating, int opponentRating, boolean callerWon) {
        // Equal ratings give an expected score of 0.5, so a win is +16 and a loss -16. At 1600 vs
        // 1200 the expected score is about 0.91: a win gives +3, a loss -29.
        double expected = 1.0 / (1.0 + Math.pow(10.0, (opponentRating - callerRating) / 400.0));
        double score = callerWon ? 1.0 : 0.0;
        return (int) Math.round(32.0 * (score - expected));
    }
}
