/*
 * Orders boards by ascending priority(), recomputed on every comparison, so the board with the
 * lowest steps-plus-distance cost sorts first.
 */
package hoop.hooppremium.smartgames.puzzle;

import java.util.Comparator;

class PuzzleBoardComparator implements Comparator<PuzzleBoard> {

    @Override
    public int compare(PuzzleBoard x, PuzzleBoard y) {
        if (x.priority() == y.priority()) {
            return 0;
        }
        return (x.priority() < y.priority()) ? -1 : 1;
    }

}
