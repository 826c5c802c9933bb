/*
 * Checks the signal helpers in Calculus with small hand-traced inputs: zero-phase filtering with a
 * two-tap moving average, and the peak search over a whole series or a window.
 */
package hoop.hooppremium.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CalculusTest {

    // The two-sample moving average that Algorithms.initFilters sets up
    private static final float[] A = {1.0f, 0.0f};
    private static final float[] B = {0.5f, 0.5f};

    @Test
    public void filtfiltKeepsLevelAndPhase() {
        float[] constant = new float[20];
        java.util.Arrays.fill(constant, 2.0f);
        float[] out = Calculus.filtfilt(constant, A, B);
        assertEquals(20, out.length);
        for (float v : out) assertEquals(2.0f, v, 1e-4);

        // Forward and backward passes: a pulse stays centred and symmetric
        float[] pulse = new float[21];
        pulse[10] = 1.0f;
        out = Calculus.filtfilt(pulse, A, B);
        // The forward pass turns the pulse into 0.5 at 10 and 11; the backward pass then gives
        // 0.25, 0.5, 0.25 at 9, 10, 11, and 0 at 8.
        assertEquals(0.5f, out[10], 1e-4);
        assertEquals(0.25f, out[9], 1e-4);
        assertEquals(out[9], out[11], 1e-6);
        assertEquals(0.0f, out[8], 1e-4);

        // No longer than the padding (3 samples for two coefficients): returned as it is
        float[] shortSeries = {1.0f, 3.0f, 2.0f};
        // assertSame requires the very same array object back, not a copy.
        assertSame(shortSeries, Calculus.filtfilt(shortSeries, A, B));
    }

    @Test
    public void findpeaksListsStrictInnerMaximaAboveThreshold() {
        // Indexes 1 and 3 are the strict maxima; raising the threshold to 2.5 drops index 1.
        assertArrayEquals(new int[]{1, 3}, Calculus.findpeaks(new float[]{0, 2, 1, 3, 0}, 1.0));
        assertArrayEquals(new int[]{3}, Calculus.findpeaks(new float[]{0, 2, 1, 3, 0}, 2.5));
        // A flat top of two equal samples is not a strict maximum, and a two-sample series has no
        // inner point.
        assertArrayEquals(new int[0], Calculus.findpeaks(new float[]{0, 2, 2, 0}, 1.0));
        assertArrayEquals(new int[0], Calculus.findpeaks(new float[]{1, 2}, 0.0));
    }

    @Test
    public void findpeaksInWindowNeedsInnerMaximumAboveThreshold() {
        // Only the first case has a maximum between its ends that rises above 2; the others peak
        // too low, at the last sample, or not at all.
        assertTrue(Calculus.findpeaks(new float[]{0, 5, 1, 0}, 4, 2));
        assertFalse(Calculus.findpeaks(new float[]{0, 1, 0, 0}, 4, 2));
        assertFalse(Calculus.findpeaks(new float[]{1, 0, 0, 5}, 4, 2));
        assertFalse(Calculus.findpeaks(new float[]{0, 1, 2, 5}, 4, 2));
    }
}
