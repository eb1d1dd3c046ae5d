/**
 * Holds a piece type, a destination x, and a current x starting at 64.
 */
public class YokokuObj {
    /** ぷよの種類 */
    public int type;
    /** 移動先のｘ座標 */
    public int destX;
    
    /** 現在のｘ座標 */
    public int curX;
    
    
    YokokuObj(int type, int destX) {
        this.type = type;		// 種類
        curX = 64 /*基準ｘ位置*/;
        this.destX = destX;
    }
}
