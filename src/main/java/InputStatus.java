//-------------------------------------------------
//  一時的に入力状態を保持するためのクラス
//-------------------------------------------------
public class InputStatus {
    public int status;
    /**
     * Milliseconds from the previous release to the latest press; 0 while released.
     */
    public long interval;
    public int releaseFlag; // ＯＦＦフラグ（ＯＮ→ＯＦＦがあるとき１
}
