/*
 * Wraps one java.util.Random to give booleans, ints and ints from a closed range, redrawing when
 * needed to skip one value.
 */
package hoop.hooppremium.tools;

import java.util.Random;

public class RNG {
    private Random random;

    public RNG(){this.random = new Random();}

    public boolean getBoolean(){ return random.nextBoolean();}

    public int getInt(){return this.random.nextInt();}

    /**
     * Adding one makes range_max inclusive, so 3..5 calls nextInt(3), giving 0..2, then shifts
     * that to 3..5.
     */
    public int getIntInClosedRange(int range_min,int range_max){return range_min + random.nextInt(range_max - range_min +1);}

    public int getIntInClosedRangeAvoiding(int range_min,int range_max, int avoid_value){
        int temp_result = getIntInClosedRange(range_min,range_max);
        // A draw equal to avoid_value is discarded and redrawn recursively.
        int result = temp_result == avoid_value ? getIntInClosedRangeAvoiding(range_min,range_max, avoid_value) : temp_result;

        return result;
    }
}
