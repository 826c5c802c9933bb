/*
 * Holds one square tile image and its solved-position number, and turns grid coordinates from the
 * board into pixel positions by multiplying by the bitmap size.
 */
package hoop.hooppremium.smartgames.puzzle;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class PuzzleTile {

    private Bitmap bitmap;
    private int number;

    public PuzzleTile(Bitmap b, int number) {
        bitmap = b;
        this.number = number;
    }

    public int getNumber() {
        return number;
    }

    public void draw(Canvas canvas, int x, int y) {
        canvas.drawBitmap(bitmap, x * bitmap.getWidth(), y * bitmap.getHeight(), null);
    }

    /**
     * Width is used for both axes because tiles are cut square; width 100 at tileX 2 covers x from
     * 200 up to, but not including, 300.
     */
    public boolean isClicked(float clickX, float clickY, int tileX, int tileY) {
        int left = bitmap.getWidth() * tileX;
        int right = bitmap.getWidth() * (tileX + 1);
        int top = bitmap.getWidth() * tileY;
        int bottom = bitmap.getWidth() * (tileY + 1);

        return (clickX >= left && clickX < right && clickY >= top && clickY < bottom);
    }
}
