/*
 * Holds a full puzzle state as three pegs. The copy constructor builds new PS objects, so pushes
 * and pops on the copy do not change the source. The three-argument constructor keeps the given
 * pegs by reference.
 */
package hoop.hooppremium.cognitive.TowersOfLondon;

public class TowerStacks {
    //A State
    public PS p0;
    public PS p1;
    public PS p2;

    public TowerStacks(TowerStacks copy)
    {
        this.p0 = new PS(copy.p0.bottom, copy.p0.middle, copy.p0.top);
        this.p1 = new PS(copy.p1.bottom, copy.p1.middle, copy.p1.top);
        this.p2 = new PS(copy.p2.bottom, copy.p2.middle, copy.p2.top);
    }

    public TowerStacks(PS towerA, PS towerB, PS towerC)
    {
        this.p0 = towerA;
        this.p1 = towerB;
        this.p2 = towerC;
    }

    /**
     * Takes a TowerStacks argument, so it overloads Object.equals rather than overriding it.
     */
    public boolean equals(TowerStacks dir)
    {
        if(p0.isEqualTo(dir.p0) && p1.isEqualTo(dir.p1) && p2.isEqualTo(dir.p2)){
            return true;
        }
        return false;
    }
}
