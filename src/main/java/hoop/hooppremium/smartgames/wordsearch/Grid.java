package hoop.hooppremium.smartgames.wordsearch;

import java.util.ArrayList;

/**
 * The letters of a word search and the words hidden in them.
 */
public class Grid {

    private char[][] letters;
    private ArrayList<String> wordList;

    Grid(char[][] letters, ArrayList<String> wordList) {
        this.letters = letters;
        this.wordList = wordList;
    }

    public ArrayList<String> getWordList() {
        return wordList;
    }

    /**
     * The letters row by row, e.g. index row * cols + col.
     */
    public char[] toMatrix() {
        char[] matrix = new char[letters.length * letters[0].length];
        for (int row = 0; row < letters.length; row++) {
            System.arraycopy(letters[row], 0, matrix, row * letters[0].length, letters[0].length);
        }
        return matrix;
    }
}
