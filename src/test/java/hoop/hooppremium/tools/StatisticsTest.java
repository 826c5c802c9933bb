/*
 * Checks Statistics with small data sets whose figures can be worked by hand, including how
 * setSize limits the elements read.
 */
package hoop.hooppremium.tools;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StatisticsTest {

    @Test
    public void populationFiguresOverTheData() {
        Statistics s = new Statistics(new double[]{2, 4, 4, 4, 5, 5, 7, 9});
        assertEquals(5.0, s.getMean(), 1e-9);
        // Squared deviations from 5 are 9, 1, 1, 1, 0, 0, 4, 16, which sum to 32; divided by all 8
        // values, not 7, this gives 4, whose square root is 2.
        assertEquals(4.0, s.getVariance(), 1e-9);
        assertEquals(2.0, s.getStdDev(), 1e-9);
        assertEquals(9.0, s.getMax(), 1e-9);
        assertEquals(2.0, s.getMin(), 1e-9);
        assertEquals(40.0, s.getSum(), 1e-9);
    }

    @Test
    public void medianSortsAndAveragesTheMiddlePair() {
        // Sorted, the data are 1, 2, 3, 4, so the median is (2 + 3) / 2; an odd count takes the
        // middle value, and an empty array gives 0.
        assertEquals(2.5, new Statistics(new double[]{3, 1, 2, 4}).median(), 1e-9);
        assertEquals(3.0, new Statistics(new double[]{5, 3, 1}).median(), 1e-9);
        assertEquals(0.0, new Statistics(new double[0]).median(), 1e-9);
    }

    @Test
    public void sizeLimitsTheScanAndTheDivisor() {
        Statistics s = new Statistics(new double[]{1, 2, 30});
        s.setSize(2);
        assertEquals(2.0, s.getMax(), 1e-9);
        assertEquals(3.0, s.getSum(), 1e-9);
        // The mean is 16.5, which is 33, the sum of all three values, divided by the size of 2.
        assertEquals(16.5, s.getMean(), 1e-9);
        s.setSize(0);
        // A size of zero gives a mean of 0 rather than a division by zero.
        assertEquals(0.0, s.getMean(), 1e-9);
    }
}
