/*
 * Stand-in for PocketSphinx's Hypothesis: the text the decoder recognised and its best path score.
 */
package edu.cmu.pocketsphinx;

public class Hypothesis {
    private final String hypstr;
    private final int bestScore;

    Hypothesis(String hypstr, int bestScore) {
        this.hypstr = hypstr;
        this.bestScore = bestScore;
    }

    public String getHypstr() {
        return hypstr;
    }

    public int getBestScore() {
        return bestScore;
    }
}
