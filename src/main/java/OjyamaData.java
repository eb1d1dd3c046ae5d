/**
 * Holds confirmed and pending ojyama counts and a changed flag; clear zeroes all three.
 */
public class OjyamaData {
    public int kakutei; // 現在確定している数
    public int pend; // ペンディングしている数
    public boolean changed; // 状態が変化したか否かを示す。

    OjyamaData() {
        clear();
    }

    public void clear() {
        kakutei = 0;
        pend = 0;
        changed = false;
    }
}
