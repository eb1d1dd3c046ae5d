/**
 * Describes how one puyo cell is drawn; clear resets it to type 0, hidden, with zero offsets, size
 * and pattern.
 */
public class DisplaiedPuyo {
    int type;
    int offsetX;
    int offsetY;
    int width;
    int height;
    int pattern;
    boolean visible;

    DisplaiedPuyo() {
        clear();
    }

    public void clear() {
        this.type = 0; // ぷよなし
        this.offsetX = 0;
        this.offsetY = 0;
        this.width = 0;
        this.height = 0;
        this.visible = false;
        this.pattern = 0;
    }
}
