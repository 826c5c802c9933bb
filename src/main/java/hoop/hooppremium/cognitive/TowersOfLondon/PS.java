/*
 * Models one peg holding up to three blocks in fixed slots. Push fills the slots bottom first and
 * pop empties them top first, so the peg works as a stack of depth three.
 */
package hoop.hooppremium.cognitive.TowersOfLondon;

public class PS {
    //A specific placement for a TowerStack:
    public Integer top = null;
    public Integer middle = null;
    public Integer bottom = null;

    /**
     * Values are read bottom to top, and any beyond three are ignored. For example, PS(2, 5) gives
     * bottom 2, middle 5 and top null.
     */
    public PS(Integer... dir)
    {
        if(dir.length > 0) bottom = dir[0];
        if(dir.length > 1) middle = dir[1];
        if(dir.length > 2) top = dir[2];

    }

    /**
     * Returns false and leaves the peg unchanged when all three slots are full.
     */
    public boolean push(int block)
    {
        if(bottom == null){
            bottom = block;
        } else if(middle == null){
            middle = block;
        } else if(top == null){
            top = block;
        } else { //Illegal state
            return false;
        }
        return true;
    }

    /**
     * Returns null when the peg is empty.
     */
    public Integer pop()
    {
        Integer current = null;

        if(top != null){
            current = top;
            top = null;
        } else if(middle != null){
            current = middle;
            middle = null;
        } else if(bottom != null){
            current = bottom;
            bottom = null;
        }

        return current;
    }

    public boolean isEqualTo(PS dir)
    {
        if(top == dir.top && middle == dir.middle && bottom == dir.bottom){
            return true;
        }
        return false;
    }
}
