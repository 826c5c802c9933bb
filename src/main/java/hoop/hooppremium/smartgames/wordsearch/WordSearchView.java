/*
 * Shows a flat array of letters, row by row, in a GridView and lets a drag pick out a straight run
 * of them to match against the words still being searched. init must run before touches, since
 * onTouchEvent refuses them while letters is null, and the GridView's column count must equal the
 * row width the array was built with. Touch events go to select, which rebuilds selection from
 * startPosition, and a release goes on to checkSelection, which moves matched positions into
 * found. After every event the adapter is notified and each letter is redrawn from selection and
 * found.
 */
package hoop.hooppremium.smartgames.wordsearch;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import hoop.hooppremium.utils.Utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * The letter grid of a word search. The player drags in a straight line (across, down or
 * diagonal) over a word's letters, in either direction; a found word stays marked.
 */
public class WordSearchView extends GridView {

    private char[] letters;
    /**
     * Parallel to letters; set by checkSelection and replaced only by a new init.
     */
    private boolean[] found;
    /**
     * Positions of the current drag in order from the start letter; emptied when a gesture ends or
     * is cancelled.
     */
    private ArrayList<Integer> selection = new ArrayList<>();
    /**
     * Position of the ACTION_DOWN letter; INVALID_POSITION when the drag began outside the
     * letters, which makes select ignore the whole gesture.
     */
    private int startPosition = INVALID_POSITION;
    /**
     * setSearchingWords copies the list, so removing found words leaves the caller's list as it
     * is.
     */
    private ArrayList<String> searchingWords = new ArrayList<>();
    private WordSearchListener wordSearchListener;
    private int fontSize;
    private LetterAdapter adapter;

    public interface WordSearchListener {
        void onWordFound(String word);

        void onCompleted();
    }

    public WordSearchView(Context context) {
        super(context);
    }

    public WordSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Resets found and selection for the new matrix but keeps searchingWords and the listener, so
     * those are set separately.
     */
    public void init(Context context, char[] matrix) {
        letters = matrix;
        found = new boolean[matrix.length];
        selection.clear();
        adapter = new LetterAdapter(context);
        setAdapter(adapter);
    }

    /**
     * Letter size in pixels.
     */
    public void setFontSize(int size) {
        fontSize = size;
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    public void setSearchingWords(List<String> words) {
        searchingWords = new ArrayList<>(words);
    }

    public void setWordSearchListener(WordSearchListener listener) {
        wordSearchListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (letters == null)
            return false;
        // The drag selects letters instead of scrolling the grid.
        int position = pointToPosition((int) event.getX(), (int) event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Asked on ACTION_DOWN so that an ancestor such as a scrolling container does not
                // take the drag over.
                getParent().requestDisallowInterceptTouchEvent(true);
                startPosition = position;
                select(position);
                break;
            case MotionEvent.ACTION_MOVE:
                select(position);
                break;
            case MotionEvent.ACTION_UP:
                select(position);
                checkSelection();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture checks nothing; letters already found stay marked.
                selection.clear();
                break;
        }
        // Every event redraws the letters, which is how the yellow follows the finger.
        adapter.notifyDataSetChanged();
        return true;
    }

    /**
     * Selects the straight line from the first touched letter to this one. Off the letters or off
     * a straight line the selection stays as it was.
     */
    private void select(int endPosition) {
        if (startPosition == INVALID_POSITION || endPosition == INVALID_POSITION)
            return;
        int cols = getNumColumns();
        // With 10 columns, start 12 (row 1, column 2) and end 45 (row 4, column 5) give rowStep 3
        // and colStep 3, a diagonal.
        int rowStep = endPosition / cols - startPosition / cols;
        int colStep = endPosition % cols - startPosition % cols;
        // Only straight lines across, down or at 45 degrees pass; rowStep 1 with colStep 2 is
        // rejected and the last good line stays selected.
        if (rowStep != 0 && colStep != 0 && Math.abs(rowStep) != Math.abs(colStep))
            return;
        int length = Math.max(Math.abs(rowStep), Math.abs(colStep));
        selection.clear();
        for (int i = 0; i <= length; i++) {
            // Each step adds signum(rowStep) * cols + signum(colStep): for the diagonal above that
            // is 11, giving 12, 23, 34 and 45. A length of 0 selects only the start letter.
            selection.add(startPosition + i * (Integer.signum(rowStep) * cols + Integer.signum(colStep)));
        }
    }

    /**
     * Marks the selection found if it spells a word still searched, forwards or backwards, and
     * tells the listener; otherwise the selection is dropped.
     */
    private void checkSelection() {
        StringBuilder selected = new StringBuilder();
        for (int position : selection) {
            selected.append(letters[position]);
        }
        String forwards = selected.toString();
        // reverse changes the builder itself, so forwards has to be taken before it.
        String backwards = selected.reverse().toString();
        for (String word : searchingWords) {
            // String.equals is case-sensitive, so letters and words must be in the same case to
            // match.
            if (word.equals(forwards) || word.equals(backwards)) {
                for (int position : selection) {
                    found[position] = true;
                }
                // Removing inside the for-each is done only because the method returns right
                // after; carrying on with the loop would throw ConcurrentModificationException.
                searchingWords.remove(word);
                selection.clear();
                if (wordSearchListener != null) {
                    wordSearchListener.onWordFound(word);
                    // onCompleted follows the last word's onWordFound; with no listener set, found
                    // words are still removed but nobody is told.
                    if (searchingWords.isEmpty())
                        wordSearchListener.onCompleted();
                }
                return;
            }
        }
        // A line that spells no word is cleared, so its yellow disappears on the redraw that
        // follows.
        selection.clear();
    }

    /**
     * One letter per cell: found letters on green, selected ones on yellow.
     */
    private class LetterAdapter extends BaseAdapter {

        private Context context;

        LetterAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return letters.length;
        }

        @Override
        public Object getItem(int position) {
            return letters[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // GridView reuses views, so every property that depends on the position is set on each
            // call, not only when the view is created.
            TextView tvLetter = (TextView) convertView;
            if (tvLetter == null) {
                tvLetter = new TextView(context);
                tvLetter.setGravity(Gravity.CENTER);
                tvLetter.setTextColor(Color.BLACK);
                Utilities.setFont(tvLetter, "Montserrat-Light.ttf", context.getAssets());
            }
            // A fontSize of 0, the default, keeps the TextView's own size.
            if (fontSize > 0)
                tvLetter.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            tvLetter.setText(String.valueOf(letters[position]));
            // The selection is checked first, so a found letter under the current drag shows
            // yellow.
            if (selection.contains(position))
                tvLetter.setBackgroundColor(Color.YELLOW);
            else if (found[position])
                tvLetter.setBackgroundColor(Color.GREEN);
            else
                tvLetter.setBackgroundColor(Color.TRANSPARENT);
            return tvLetter;
        }
    }
}
