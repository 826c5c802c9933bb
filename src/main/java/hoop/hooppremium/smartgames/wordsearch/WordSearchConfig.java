package hoop.hooppremium.smartgames.wordsearch;

import java.util.List;

/**
 * The size of a word search and the words offered for it.
 */
public class WordSearchConfig {

    final int rows;
    final int cols;
    final List<String> words;

    /**
     * Every level places its words the same way, so the level name is not kept.
     */
    public WordSearchConfig(String difficulty, int rows, int cols, List<String> words) {
        this.rows = rows;
        this.cols = cols;
        this.words = words;
    }
}
