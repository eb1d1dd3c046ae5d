/*
 * Tracks six actions, each bound to one key code. A press sets the action's status to 1. A release
 * clears the status, stamps a release time and raises a release flag that stays up until
 * unsetReleaseFlag is called. When an action is pressed again after a release, the gap since that
 * release is stored as its interval. Key events arrive through the KeyListener methods, while the
 * int overloads drive a slot directly; readers take a snapshot of one slot through getInputStatus.
 */
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Calendar;

//=============================================================
//  ユーザからの入力情報を扱います。
//=============================================================
class InputManager implements KeyListener {
    public static final int UP = 0;
    public static final int DOWN = 1;
    public static final int LEFT = 2;
    public static final int RIGHT = 3;
    public static final int RROTATE = 4;
    public static final int LROTATE = 5;

    // 入力情報一時保持配列
    int[] inputStatus = new int[6];

    // リリース時刻
    long[] releaseTime = new long[6];

    // リリース後押されるまでの時間
    long[] interval = new long[6];

    // 入力判定に使用するキーコード
    int[] code = new int[6];

    // リリースがあったことを表すフラグ。
    int[] releaseFlag = new int[6];

    public InputManager(int up, int down, int left, int right, int rrotate,
            int lrotate) {
        code[UP] = up;
        code[DOWN] = down;
        code[LEFT] = left;
        code[RIGHT] = right;
        code[RROTATE] = rrotate;
        code[LROTATE] = lrotate;
        clearInput();
    }

    //---------------------------------------------------------------------
    //  内部保持している状態を消去します。
    //---------------------------------------------------------------------
    public void clearInput() {
        for (int i = 0; i < inputStatus.length; i++) {
            inputStatus[i] = 0;
            releaseTime[i] = 0;
            interval[i] = 0;
            releaseFlag[i] = 0;
        }
    }

    public void keyPressed(KeyEvent ke) {
        int keyCode = ke.getKeyCode();
        
        // Every slot bound to the key code is updated, so a code given to two actions presses
        // both; keys that are not bound change nothing.
        for (int i = 0; i < code.length; i++) {
            if (code[i] == keyCode) {
                // A releaseTime of 0 means no release is waiting, so key repeat while held keeps
                // the first interval. For example, a release at 1000 ms and a press at 1120 ms
                // give an interval of 120.
                if (releaseTime[i] != 0) {
                    Calendar cal = Calendar.getInstance();
                    interval[i] = cal.getTimeInMillis() - releaseTime[i];
                    releaseTime[i] = 0;
                }
                inputStatus[i] = 1;
            }
        }
    }

    /**
     * Makes the same update as the event version, for one slot; input must be 0 to 5, or the array
     * access throws.
     */
    public void keyPressed(int input) {
        if (releaseTime[input] != 0) {
            Calendar cal = Calendar.getInstance();
            interval[input] = cal.getTimeInMillis() - releaseTime[input];
            releaseTime[input] = 0;
        }
        inputStatus[input] = 1;
    }

    public void keyTyped(KeyEvent ke) {
    }

    public void keyReleased(KeyEvent ke) {
        int keyCode = ke.getKeyCode();

        for (int i = 0; i < code.length; i++) {
            if (code[i] == keyCode) {
                {
                    Calendar cal = Calendar.getInstance();
                    interval[i] = 0; // 押された後リリースは出てこないとみなす。
                    // Each release clears interval, so a slot that is up reads interval 0 until
                    // its next press.
                    releaseTime[i] = cal.getTimeInMillis();
                }
                inputStatus[i] = 0;
                releaseFlag[i] = 1; // リリースフラグを立てる。
            }
        }
    }

    public void keyReleased(int input) {
        {
            Calendar cal = Calendar.getInstance();
            interval[input] = 0;
            releaseTime[input] = cal.getTimeInMillis();
        }
        inputStatus[input] = 0;
        releaseFlag[input] = 1;
    }
    
    //-----------------------------------------------------------
    //   入力の種類に対応する入力状態を返します。
    //
    //    引数:
    //      int input : 入力の種類（UP, DOWN, ...）。
    //      InputStatus status: 格納先。
    //-----------------------------------------------------------
    public void getInputStatus(int input, InputStatus status) {
        // Copies one slot into the caller's object. Reading does not clear releaseFlag, so the
        // caller must call unsetReleaseFlag once it has handled the release.
        status.status = this.inputStatus[input];
        status.interval = this.interval[input];
        status.releaseFlag = this.releaseFlag[input];
    }

    //-----------------------------------------------------------
    //   リリースフラグをオフにします。
    //
    //   parameters:
    //     int input: この入力の種類の保持しているフラグを
    //                オフにします。
    //-----------------------------------------------------------
    public void unsetReleaseFlag(int input) {
        releaseFlag[input] = 0;
    }
}
