package hoop.hooppremium.smartgames.wordsearch;

import java.util.ArrayList;
import java.util.Random;

/**
 * Hides the config's words across, down and diagonally, then fills the other cells with random
 * letters. Words may cross where they share a letter.
 */
public class WordSearchGenerator {

    /**
     * Row and column steps: across, down, diagonal down and diagonal up.
     */
    private static final int[][] DIRECTIONS = {{0, 1}, {1, 0}, {1, 1}, {-1, 1}};
    private static final int TRIES = 100;

    private WordSearchConfig config;
    private Random random = new Random();

    public WordSearchGenerator(WordSearchConfig config) {
        this.config = config;
    }

    /**
     * Places the words in the order given, up to one word per row. Repeated words, words with
     * other than letters and words that find no room after TRIES random places are left out.
     */
    public Grid generate() {
        char[][] letters = new char[config.rows][config.cols];
        ArrayList<String> placed = new ArrayList<>();

        for (String word : config.words) {
            if (placed.size() >= config.rows)
                break;
            if (placed.contains(word) || !isLetters(word))
                continue;
            for (int i = 0; i < TRIES; i++) {
                int[] direction = DIRECTIONS[random.nextInt(DIRECTIONS.length)];
                int row = random.nextInt(config.rows);
                int col = random.nextInt(config.cols);
                if (fits(letters, word, row, col, direction)) {
                    for (int j = 0; j < word.length(); j++) {
                        letters[row + j * direction[0]][col + j * direction[1]] = word.charAt(j);
                    }
                    placed.add(word);
                    break;
                }
            }
        }

        for (int row = 0; row < config.rows; row++) {
            for (int col = 0; col < config.cols; col++) {
                if (letters[row][col] == 0)
                    letters[row][col] = (char) ('A' + random.nextInt(26));
            }
        }
        return new Grid(letters, placed);
    }

    private boolean isLetters(String word) {
        for (int i = 0; i < word.length(); i++) {
            if (!Character.isLetter(word.charAt(i)))
                return false;
        }
        return word.length() > 0;
    }

    /**
     * True when the word stays inside the grid and each of its cells is empty or holds the same
     * letter.
     */
    private boolean fits(char[][] letters, String word, int row, int col, int[] direction) {
        for (int j = 0; j < word.length(); j++) {
            int r = row + j * direction[0];
            int c = col + j * direction[1];
            if (r < 0 || r >= config.rows || c < 0 || c >= config.cols
                    || (letters[r][c] != 0 && letters[r][c] != word.charAt(j)))
                return false;
        }
        return true;
    }
}
