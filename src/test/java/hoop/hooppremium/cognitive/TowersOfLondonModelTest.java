/*
 * Tests the game model without Android. A peg is three slots that fill from the bottom and empty
 * from the top. A whole state is three such pegs, copied and compared slot by slot, as the solver
 * in the activity test relies on.
 */
package hoop.hooppremium.cognitive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import hoop.hooppremium.cognitive.TowersOfLondon.PS;
import hoop.hooppremium.cognitive.TowersOfLondon.TowerStacks;

import org.junit.Test;

public class TowersOfLondonModelTest {

    @Test
    public void pegFillsFromTheBottomRefusesWhenFullAndPopsTheTop() {
        PS peg = new PS();
        // A new peg has all slots empty, so pop returns null.
        assertNull(peg.pop());
        assertTrue(peg.push(1));
        assertTrue(peg.push(2));
        assertTrue(peg.push(3));
        // With bottom, middle and top filled, a fourth push returns false and leaves top at 3.
        assertFalse(peg.push(2));
        assertEquals(Integer.valueOf(3), peg.top);

        assertEquals(Integer.valueOf(3), peg.pop());
        assertEquals(Integer.valueOf(2), peg.pop());
        // A push after pops fills the lowest free slot again
        assertTrue(peg.push(3));
        // Bottom still holds 1, so the pushed 3 lands in middle, not top.
        assertEquals(Integer.valueOf(3), peg.middle);
        assertEquals(Integer.valueOf(3), peg.pop());
        assertEquals(Integer.valueOf(1), peg.pop());
        assertNull(peg.pop());
    }

    @Test
    public void stacksAreEqualWhenEverySlotMatches() {
        TowerStacks start = new TowerStacks(new PS(1, 2), new PS(3), new PS());
        // The copy constructor gives a state whose pegs change without touching start, as the
        // assertions below confirm.
        TowerStacks state = new TowerStacks(start);
        assertTrue(state.equals(start));

        // Moves ball 2 from the first peg's top onto the empty third peg.
        state.p2.push(state.p0.pop());
        assertTrue(state.equals(new TowerStacks(new PS(1), new PS(3), new PS(2))));
        // Moves on the copy leave the problem's start as it was
        assertFalse(state.equals(start));
        assertNull(start.p2.bottom);
        // The same balls in another order, or on another peg, differ
        assertFalse(new TowerStacks(new PS(2, 1), new PS(3), new PS()).equals(start));
        assertFalse(new TowerStacks(new PS(1), new PS(3, 2), new PS()).equals(state));
    }
}
