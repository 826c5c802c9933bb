/*
 * Models a sliding puzzle as a row-major list of NUM_TILES squared slots. Each tile carries the
 * index it holds when solved, and a single null slot is the gap, first placed bottom-right. Touch
 * input goes through click, which moves a tapped tile into an adjacent gap and bumps the shared
 * move counter in Constants. For search, neighbours builds copies linked through previousBoard
 * with steps raised by one, priority scores them by steps plus Manhattan distance, and resolved
 * tests for the goal.
 */
package hoop.hooppremium.smartgames.puzzle;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import hoop.hooppremium.utils.Constants;

import java.util.ArrayList;

public class PuzzleBoard {

    /**
     * Offsets written as {dx, dy}: left, right, up, down.
     */
    private static final int[][] NEIGHBOUR_COORDS = {{-1, 0}, {1, 0},
                                                     {0, -1}, {0, 1}};
    /**
     * Grid side length, read from Constants when the class loads; a value of 3 gives 9 slots.
     */
    public static int NUM_TILES = Constants.SmartGames.nTiles;

    /**
     * Slot index is row * NUM_TILES + col, and the null entry is the empty slot.
     */
    public ArrayList<PuzzleTile> tiles;

    //Attributes for A* algorithm
    public Integer steps = 0;
    /**
     * The board this one was derived from, so a solution path can be walked back from the goal.
     */
    public PuzzleBoard previousBoard = null;

    PuzzleBoard(Bitmap bitmap, int desiredWidth) {
        // Scales the incoming bitmap to the desired width, keeping its aspect ratio.
        bitmap = Bitmap.createScaledBitmap(bitmap, desiredWidth, (int) ((float) desiredWidth / bitmap.getWidth() * bitmap.getHeight()), false);

        // The square tile side is derived from the shorter side, e.g. 300 / 3 = 100, so every row
        // and column fits inside the bitmap.
        Integer dimension = Math.min(bitmap.getWidth(), bitmap.getHeight()) / NUM_TILES;

        //Creates all the tiles for this puzzle.
        tiles = new ArrayList<>();
        for (int row = 0; row <= NUM_TILES - 1; row++) {
            for (int col = 0; col <= NUM_TILES - 1; col++) {
                // The bottom-right slot is left empty, so the solved board has its gap there and
                // N*N-1 tiles.
                if ((col == NUM_TILES - 1 && row == NUM_TILES - 1)) {
                    tiles.add(null);

                } else {
                    // Crops the tile at its grid offset. A 600x400 source scaled to width 300 gets
                    // height 300 / 600 * 400 = 200, so dimension is 200 / 3 = 66 and only the
                    // top-left 198x198 area is used.
                    Bitmap tempBitmap = Bitmap.createBitmap(bitmap, col * dimension, row * dimension, dimension, dimension);
                    // The tile's number is its solved index, which resolved and priority compare
                    // against.
                    PuzzleTile tile = new PuzzleTile(tempBitmap, NUM_TILES * row + col);
                    tiles.add(tile);
                }
            }
        }
    }

    //Copy constructor
    PuzzleBoard(PuzzleBoard board) {
        // Shallow copy: the list is new but holds the same tile objects, so moves on the copy
        // leave this board intact.
        this.tiles = (ArrayList<PuzzleTile>) board.tiles.clone();
        this.steps = board.steps + 1;
        this.previousBoard = board;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        PuzzleBoard p2 = (PuzzleBoard) obj;
        // List equality compares slot by slot with PuzzleTile.equals, which PuzzleTile does not
        // override. Two boards therefore match when the same tile objects sit in the same slots,
        // and the tiles shared by the copy constructor make this work.
        return (this.tiles.equals(p2.tiles));
    }


    public void draw(Canvas canvas) {
        if (tiles == null) {
            return;
        }
        // Column is index % NUM_TILES and row is index / NUM_TILES; with 3 tiles, index 5 draws at
        // column 2, row 1.
        for (int index = 0; index < NUM_TILES * NUM_TILES; index++) {
            PuzzleTile tile = tiles.get(index);
            if (tile != null) {
                tile.draw(canvas, index % NUM_TILES, index / NUM_TILES);
            }
        }
    }

    public boolean click(float x, float y) {
        for (int index = 0; index < NUM_TILES * NUM_TILES; index++) {
            PuzzleTile tile = tiles.get(index);
            if (tile != null) {
                // Only the first non-empty tile under the point is tried, so a tap on the gap, or
                // on a tile not beside it, returns false.
                if (tile.isClicked(x, y, index % NUM_TILES, index / NUM_TILES)) {
                    return tryMoving(index % NUM_TILES, index / NUM_TILES);
                }
            }
        }

        return false;
    }

    /**
     * Moves the tile into whichever in-bounds neighbour is the gap. The board holds only one null,
     * so at most one neighbour can match.
     */
    private boolean tryMoving(int tileX, int tileY) {
        for (int[] delta : NEIGHBOUR_COORDS) {
            int nullX = tileX + delta[0];
            int nullY = tileY + delta[1];
            if (nullX >= 0 && nullX < NUM_TILES &&
                    nullY >= 0 && nullY < NUM_TILES &&
                    tiles.get(XYtoIndex(nullX, nullY)) == null) {
                swapTiles(XYtoIndex(nullX, nullY), XYtoIndex(tileX, tileY));
                // Counts successful player moves in shared static state.
                Constants.SmartGames.nMovements++;
                return true;
            }
        }

        return false;
    }


    public boolean resolved() {
        // Only the first N*N-1 slots are checked; if they all hold their own numbers, the
        // remaining slot must be the gap.
        for (int i = 0; i < NUM_TILES * NUM_TILES - 1; i++) {
            PuzzleTile tile = tiles.get(i);
            if (tile == null || tile.getNumber() != i) {
                return false;
            }
        }

        return true;
    }


    private int XYtoIndex(int x, int y) {
        return x + y * NUM_TILES;
    }


    protected void swapTiles(int i, int j) {
        PuzzleTile temp = tiles.get(i);
        tiles.set(i, tiles.get(j));
        tiles.set(j, temp);
    }


    public ArrayList<PuzzleBoard> neighbours() {
        //Find the NULL BlACK tile
        int nullX = 0, nullY = 0;
        boolean finded = false;
        // Scans row by row for the gap, and the flag lets the break stop both loops at the first
        // null.
        for (int row = 0; row <= NUM_TILES - 1; row++) {
            for (int col = 0; col <= NUM_TILES - 1; col++) {
                if (tiles.get(NUM_TILES * row + col) == null) {
                    nullX = col;
                    nullY = row;
                    finded = true;
                    break;
                }
            }
            if (finded) {
                break;
            }
        }
        //Now I have the nullX and nullY of the NULL tile

        ArrayList<PuzzleBoard> neighbours = new ArrayList<>();
        //Check left, right, up, down
        for (int i = 0; i <= 3; i++) {
            int x = nullX + NEIGHBOUR_COORDS[i][0];
            int y = nullY + NEIGHBOUR_COORDS[i][1];
            if (x >= 0 && x <= NUM_TILES - 1 && y >= 0 && y <= NUM_TILES - 1) {
                // Each in-bounds neighbour of the gap yields a new board with steps + 1 and this
                // board as parent, so a corner gap gives 2 boards and a centre gap gives 4.
                PuzzleBoard node = new PuzzleBoard(this);
                node.swapTiles(NUM_TILES * nullY + nullX, y * NUM_TILES + x);
                neighbours.add(node);
            }
        }
        return neighbours;
    }


    public int priority() {
        //Cost = steps + Manhattan distance of every tile to its target position
        Integer priority = this.steps;
        int right;
        for (int row = 0; row <= NUM_TILES - 1; row++) {
            for (int col = 0; col <= NUM_TILES - 1; col++) {
                if (tiles.get(NUM_TILES * row + col) != null) {        //No es la null_tile
                    // For tile 5 at row 0, col 0 on a 3x3 board, the target is row 5/3 = 1 and col
                    // 5%3 = 2, which adds 1 + 2 = 3.
                    right = tiles.get(NUM_TILES * row + col).getNumber();
                    priority += Math.abs(right / NUM_TILES - row) + Math.abs(right % NUM_TILES - col);
                }
            }
        }
        return priority;
    }


    public PuzzleBoard getPreviousBoard() {
        return previousBoard;
    }


    public void reset() {
        return;
    }
}
